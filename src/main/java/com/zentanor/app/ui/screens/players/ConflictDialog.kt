package com.zentanor.app.ui.screens.players

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zentanor.app.R
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.remote.SyncConflict
import com.zentanor.app.ui.components.GlassCard
import com.zentanor.app.ui.theme.AuroraCyan
import com.zentanor.app.ui.theme.AuroraViolet
import com.zentanor.app.ui.util.getLabelRes

/**
 * Конфликт синхронизации: локальная и серверная версии игрока рядом.
 * «Оставить мою» и «Взять с сервера» решают конфликт, «Позже» только закрывает диалог.
 */
@Composable
internal fun ConflictDialog(
    conflict: SyncConflict,
    onKeepLocal: () -> Unit,
    onTakeServer: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.conflict_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.conflict_subtitle, conflict.nickname))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ConflictVersion(
                        header = stringResource(R.string.conflict_local_header),
                        nickname = conflict.local.nickname,
                        role = PlayerRole.fromStorage(conflict.local.role),
                        thefts = conflict.local.thefts,
                        accent = AuroraViolet,
                        modifier = Modifier.weight(1f),
                    )
                    ConflictVersion(
                        header = stringResource(R.string.conflict_server_header),
                        nickname = conflict.server.nickname,
                        role = PlayerRole.fromServer(conflict.server.role),
                        thefts = conflict.server.theftCount,
                        accent = AuroraCyan,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onKeepLocal) { Text(stringResource(R.string.conflict_keep_local)) }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.conflict_later)) }
                TextButton(onClick = onTakeServer) { Text(stringResource(R.string.conflict_use_server)) }
            }
        },
    )
}

/** Одна сторона конфликта: ник, роль и число краж. */
@Composable
private fun ConflictVersion(
    header: String,
    nickname: String,
    role: PlayerRole,
    thefts: Int,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    GlassCard(modifier = modifier, accent = accent, contentPadding = PaddingValues(12.dp)) {
        Text(header, color = accent, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(nickname, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(stringResource(role.getLabelRes()), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.conflict_thefts_value, thefts), style = MaterialTheme.typography.bodyMedium)
    }
}
