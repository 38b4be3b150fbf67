/*
 * Draws the cloud sync card of the settings screen from state holders that the caller owns and
 * passes into the constructor. Because it reads those holders while composing, the card recomposes
 * whenever they change. Text typed into the key field goes into apiKeyInput, and the buttons pass
 * that text to the view model's saveAndCheck or syncNow. The keyBusy and syncBusy flags in
 * syncState turn off all three actions while either one is set, so only one key or sync operation
 * can be started at a time. The stored settings drive the create-key decision, the auto-sync
 * switch, the last-sync line and the workspace notes.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zentanor.app.R
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.ui.components.GlassDivider
import com.zentanor.app.ui.components.IconOrb
import com.zentanor.app.ui.theme.AppGray
import com.zentanor.app.ui.theme.AuroraAmber
import com.zentanor.app.ui.theme.AuroraBlue
import com.zentanor.app.ui.theme.AuroraCyan
import com.zentanor.app.ui.theme.AuroraMint
import com.zentanor.app.ui.theme.AuroraViolet
import java.text.DateFormat
import java.util.Date

/**
 * The cloud sync card of the settings screen: API key, save + check, sync now, create key,
 * auto sync and the last sync status.
 */
class SettingsSyncCardContent(
    private val settings: State<AppSettings>,
    private val viewModel: SettingsViewModel,
    private val apiKeyInput: MutableState<String>,
    private val keyVisible: MutableState<Boolean>,
    private val keyStatus: MutableState<String?>,
    private val syncState: State<SyncUiState>,
    private val confirmCreateKey: MutableState<Boolean>
) {
    /**
     * A member extension on ColumnScope, so a caller needs both an instance of this class and a
     * Column's scope, for example `with(content) { SyncCardContent() }` inside a Column. Each
     * element is emitted straight into that column, in order.
     */
    @Composable
    fun ColumnScope.SyncCardContent() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconOrb(icon = Icons.Outlined.CloudSync, tint = AuroraBlue)
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the title and description take whatever width is left after the orb
            // and the 14dp spacer.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.settings_sync_title),
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    stringResource(R.string.settings_sync_desc),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // API key: a plain input with an eye toggle to show it.
        OutlinedTextField(
            value = apiKeyInput.value,
            onValueChange = { apiKeyInput.value = it.trim(); keyStatus.value = null },
            label = { Text(stringResource(R.string.settings_sync_key_label)) },
            placeholder = { Text(stringResource(R.string.settings_sync_key_placeholder)) },
            singleLine = true,
            visualTransformation = if (keyVisible.value) VisualTransformation.None
                                   else PasswordVisualTransformation(),
            trailingIcon = {
                // A bare icon (no larger IconButton).
                Icon(
                    if (keyVisible.value) Icons.Rounded.Visibility
                    else Icons.Rounded.VisibilityOff,
                    contentDescription = null,
                    tint = AppGray,
                    modifier = Modifier
                        .size(22.dp)
                        .clickable { keyVisible.value = !keyVisible.value }
                )
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password, imeAction = ImeAction.Done
            ),
            modifier = Modifier.fillMaxWidth(),
            colors = syncFieldColors()
        )
        // The message shows only while keyStatus is non-null. The field's onValueChange sets it
        // back to null, so any edit to the key hides it. It is always drawn in AuroraMint,
        // whatever the message says.
        keyStatus.value?.let { msg ->
            Spacer(Modifier.height(8.dp))
            Text(msg, color = AuroraMint, style = MaterialTheme.typography.bodySmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both buttons need non-blank input and no busy flag set. Input is trimmed on every
            // change, so typing only spaces leaves an empty value and the buttons stay off. A
            // trailing space is dropped as soon as it is typed, so " abc " is stored as "abc".
            TextButton(
                onClick = { viewModel.saveAndCheck(apiKeyInput.value) },
                enabled = apiKeyInput.value.isNotBlank() && !syncState.value.keyBusy &&
                        !syncState.value.syncBusy
            ) {
                // The label is left to SaveKeyButtonText, which receives the whole syncState
                // holder rather than a single flag.
                SaveKeyButtonText(syncState)
            }
            Spacer(Modifier.weight(1f))
            // syncNow gets the text currently in the field, not the stored
            // settings.value.serverApiKey. Unsaved edits to the key are therefore what this sync
            // uses.
            TextButton(
                onClick = { viewModel.syncNow(apiKeyInput.value) },
                enabled = apiKeyInput.value.isNotBlank() && !syncState.value.syncBusy &&
                        !syncState.value.keyBusy
            ) {
                SyncNowButtonText(syncState)
            }
        }
        // The create-key choice checks the stored serverApiKey, not the field text. With an empty
        // field but a stored key, it only sets confirmCreateKey to true and does not call
        // createKey here. With no stored key, it calls createKey directly.
        Spacer(Modifier.height(4.dp))
        // Create a new key; with an API key already stored, ask first.
        Surface(
            onClick = {
                if (settings.value.serverApiKey.isNotBlank()) confirmCreateKey.value = true
                else viewModel.createKey()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !syncState.value.keyBusy && !syncState.value.syncBusy,
            shape = RoundedCornerShape(13.dp),
            color = AuroraViolet.copy(alpha = 0.11f),
            border = BorderStroke(1.dp, AuroraViolet.copy(alpha = 0.34f))
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                Icon(
                    Icons.Outlined.Key,
                    contentDescription = null, tint = AuroraViolet,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.settings_sync_create),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                // The spinner appears whenever keyBusy is true, whichever action set it. The
                // Surface is disabled for that same time.
                if (syncState.value.keyBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = AuroraViolet
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        GlassDivider()
        // Auto sync
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 12.dp)
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.settings_sync_auto),
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    stringResource(R.string.settings_sync_auto_desc),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.width(8.dp))
            // The switch shows settings.value.autoSyncEnabled and passes the new value to
            // setAutoSyncEnabled. Its position changes only after the settings state updates.
            Switch(
                checked = settings.value.autoSyncEnabled,
                onCheckedChange = viewModel::setAutoSyncEnabled,
                colors = glassSwitchColors()
            )
        }
        Spacer(Modifier.height(10.dp))
        // lastSyncAt is treated as epoch milliseconds and formatted with short date and short time
        // in the default locale. Zero or any negative value shows the "never" string instead.
        Text(
            "${stringResource(R.string.settings_sync_last)}: ${
                if (settings.value.lastSyncAt <= 0L) stringResource(R.string.settings_sync_never)
                else DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT
                ).format(Date(settings.value.lastSyncAt))
            }",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Workspace notes appear only when both the stored key and the workspace id are non-blank.
        // The 6dp spacer is added even when neither note below is shown.
        if (settings.value.serverApiKey.isNotBlank() &&
            settings.value.serverWorkspaceId.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            // The legacy note takes precedence, so a legacy workspace never shows an expiry date.
            if (settings.value.serverWorkspaceIsLegacy) {
                Text(
                    stringResource(R.string.settings_sync_legacy_note),
                    style = MaterialTheme.typography.labelSmall,
                    color = AuroraCyan
                )
            } else if (settings.value.serverWorkspaceExpiresAt > 0L) {
                // The expiry is shown only when serverWorkspaceExpiresAt is above 0, as a
                // medium-format date passed into the string resource's format argument. A value of
                // 0 leaves only the spacer.
                Text(
                    stringResource(
                        R.string.settings_sync_expires,
                        DateFormat.getDateInstance(DateFormat.MEDIUM)
                            .format(Date(settings.value.serverWorkspaceExpiresAt))
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = AuroraAmber
                )
            }
        }
    }
}
