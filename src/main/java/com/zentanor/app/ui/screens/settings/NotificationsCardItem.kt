package com.zentanor.app.ui.screens.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zentanor.app.R
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.ui.components.GlassCard
import com.zentanor.app.ui.components.IconOrb
import com.zentanor.app.ui.theme.AuroraViolet

/** Цветная иконка-колокольчик и основной switch уведомлений. */
internal class NotificationsCardItem(
    private val viewModel: SettingsViewModel,
    private val requestNotifications: () -> Unit,
    private val settings: State<AppSettings>,
    private val notificationsGranted: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Implementing the LazyItemScope content function type lets a lazy list item call the
     * instance with its scope; itemScope itself is unused.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        GlassCard(accent = AuroraViolet) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconOrb(
                    icon = Icons.Outlined.NotificationsActive,
                    tint = AuroraViolet,
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text all leftover width, keeping the switch pinned to the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.settings_notifications_switch),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        stringResource(R.string.settings_notifications_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The callback is remembered only by viewModel and requestNotifications.
                // notificationsGranted is a state holder read through .value at toggle time,
                // so the grant check sees the current value without rebuilding the lambda. The
                // setting is saved before the permission request, so it stays on whatever the user
                // answers.
                Switch(
                    checked = settings.value.notificationsEnabled,
                    onCheckedChange = remember(viewModel, requestNotifications) {
                        { enabled ->
                            viewModel.setNotificationsEnabled(enabled)
                            // Включение без выданного разрешения — сразу запросить разрешение Android.
                            if (enabled && !notificationsGranted.value) requestNotifications()
                        }
                    },
                    colors = glassSwitchColors(),
                )
            }
            // Дополнительные настройки уведомлений раскрываются только при включённом
            // основном switch.
            AnimatedVisibility(
                visible = settings.value.notificationsEnabled,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                // Details receive the same state holders and permission callback, so they see the
                // same grant status as the main switch.
                NotificationsToggleDetails(
                    viewModel = viewModel,
                    settings = settings,
                    notificationsGranted = notificationsGranted,
                    requestNotifications = requestNotifications,
                )
            }
        }
    }
}
