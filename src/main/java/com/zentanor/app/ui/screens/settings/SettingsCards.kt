/*
 * Builds the cards of the settings screen, each a GlassCard with its own accent colour, and most
 * of them start with CardHeader. Some cards take the screen's State objects plus SettingsViewModel
 * and write the user's choice straight to the view model (theme, auto-update, team). Others take
 * plain values and callbacks, so the caller decides what a tap does (language, backup, CSV
 * export). TeamCard keeps its open state in a MutableState owned by the caller and asks for the
 * team list each time it opens. AutoUpdateCard collects the update status flow itself.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zentanor.app.BuildConfig
import com.zentanor.app.R
import com.zentanor.app.data.remote.TeamKey
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.data.settings.ThemeMode
import com.zentanor.app.data.update.UpdateStatus
import com.zentanor.app.ui.components.GlassCard
import com.zentanor.app.ui.components.GlassDivider
import com.zentanor.app.ui.components.IconOrb
import com.zentanor.app.ui.theme.AppGray
import com.zentanor.app.ui.theme.AuroraAmber
import com.zentanor.app.ui.theme.AuroraBlue
import com.zentanor.app.ui.theme.AuroraCyan
import com.zentanor.app.ui.theme.AuroraMint
import com.zentanor.app.ui.theme.AuroraPink
import com.zentanor.app.ui.theme.AuroraRose
import com.zentanor.app.ui.theme.AuroraViolet
import java.text.DateFormat
import java.util.Date

// Небольшие карточки экрана настроек, которые собирает SettingsScreenContent.

/** Заголовок карточки: сфера с иконкой, название и пояснение. */
@Composable
private fun CardHeader(
    icon: ImageVector,
    tint: Color,
    title: String,
    desc: String,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    // The middle column takes weight 1f, so long titles and descriptions wrap while the orb and
    // the trailing slot keep their size. The modifier is applied to the whole row, which lets
    // TeamCard make the entire header clickable.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        IconOrb(icon = icon, tint = tint)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(3.dp))
            Text(
                desc,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Empty by default; TeamCard puts its expand arrow here.
        trailing()
    }
}

/** Синхронизация: стеклянная карточка вокруг SettingsSyncCardContent. */
@Composable
internal fun SyncServerCard(content: SettingsSyncCardContent) {
    GlassCard(accent = AuroraBlue) {
        // SyncCardContent is called with content as its receiver.
        with(content) { SyncCardContent() }
    }
}

/** Ключи команды: заголовок раскрывает список; при раскрытии список загружается. */
@Composable
internal fun TeamCard(
    teamExpanded: MutableState<Boolean>,
    teamState: State<TeamUiState>,
    viewModel: SettingsViewModel,
    teamKeyToRevoke: MutableState<TeamKey?>,
    showCreateTeamKey: MutableState<Boolean>,
) {
    GlassCard(accent = AuroraMint) {
        CardHeader(
            icon = Icons.Outlined.Groups,
            tint = AuroraMint,
            title = stringResource(R.string.settings_team_title),
            desc = stringResource(R.string.settings_team_desc),
            modifier = Modifier.clickable {
                // The flag is toggled first and the new value is read afterwards. As a result
                // loadTeam runs only when the card opens, never when it closes, and it runs again
                // on every reopen.
                teamExpanded.value = !teamExpanded.value
                if (teamExpanded.value) viewModel.loadTeam()
            },
        ) {
            // The arrow follows the same flag: it points up while the list is open.
            Icon(
                if (teamExpanded.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                contentDescription = null,
                tint = AppGray,
            )
        }
        AnimatedVisibility(visible = teamExpanded.value) {
            // TeamKeysVisibilityContent returns a function that takes the AnimatedVisibilityScope,
            // and it is called here with this scope. The revoke target and the create flag are
            // passed on as MutableState, so the list can set them and the caller sees the change.
            TeamKeysVisibilityContent(teamState, teamKeyToRevoke, showCreateTeamKey)(this)
        }
    }
}

/** Оформление: режим темы — как в системе, тёмная или светлая. */
@Composable
internal fun ThemeModeCard(settings: State<AppSettings>, viewModel: SettingsViewModel) {
    GlassCard(accent = AuroraViolet) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconOrb(icon = Icons.Outlined.DarkMode, tint = AuroraViolet)
            Spacer(Modifier.width(14.dp))
            Text(stringResource(R.string.settings_theme_title), style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(14.dp))
        // The order of this list sets the order of the segments and the index given to itemShape,
        // which rounds only the outer ends. With 3 modes, index 0 gets the start corners and index
        // 2 gets the end corners.
        val modes = listOf(
            ThemeMode.SYSTEM to R.string.theme_system,
            ThemeMode.DARK to R.string.theme_dark,
            ThemeMode.LIGHT to R.string.theme_light,
        )
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // selected is compared with the stored themeMode, so the highlight moves only after
            // setThemeMode has updated settings, not on the click itself.
            modes.forEachIndexed { index, (mode, labelRes) ->
                SegmentedButton(
                    selected = settings.value.themeMode == mode,
                    onClick = { viewModel.setThemeMode(mode) },
                    shape = SegmentedButtonDefaults.itemShape(index, modes.size),
                    colors = glassSegmentedColors(),
                ) {
                    // maxLines = 1 keeps each label on a single line inside its narrow segment.
                    Text(stringResource(labelRes), maxLines = 1)
                }
            }
        }
    }
}

/** Обновления: переключатель автообновления, кнопка проверки и её состояние. */
@Composable
internal fun AutoUpdateCard(settings: State<AppSettings>, viewModel: SettingsViewModel) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED. The status
    // drives both the status line and the buttons below it.
    val status by viewModel.updateStatus.collectAsStateWithLifecycle()
    // Keyed on viewModel, so the Switch receives the same callback object on every recomposition;
    // a different view model gets a new setter.
    val onAutoUpdateChange = remember(viewModel) { AutoUpdateEnabledSetter(viewModel) }
    GlassCard(accent = AuroraCyan) {
        CardHeader(
            icon = Icons.Outlined.SystemUpdate,
            tint = AuroraCyan,
            title = stringResource(R.string.settings_updates_title),
            desc = stringResource(R.string.settings_updates_desc),
        )
        Spacer(Modifier.height(10.dp))
        GlassDivider()
        // The text column takes weight 1f, so a long description wraps and the switch stays at the
        // end of the row.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_updates_auto), style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(2.dp))
                Text(
                    stringResource(R.string.settings_updates_auto_desc),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(8.dp))
            // checked comes from the saved settings, not from local state, so the switch flips
            // only once the setting has changed.
            Switch(
                checked = settings.value.autoUpdateEnabled,
                onCheckedChange = onAutoUpdateChange,
                colors = glassSwitchColors(),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // Binding status to s lets the smart cast reach info on Available. Idle draws
                // nothing, but the weighted row still keeps the check button at the end.
                when (val s = status) {
                    UpdateStatus.Idle -> Unit
                    UpdateStatus.Checking ->
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = AuroraCyan)
                    UpdateStatus.UpToDate -> StatusText(stringResource(R.string.update_is_latest), AuroraMint)
                    is UpdateStatus.Available ->
                        StatusText(stringResource(R.string.update_available_title, s.info.versionName), AuroraAmber)
                    is UpdateStatus.Downloading -> StatusText(stringResource(R.string.update_downloading), AuroraCyan)
                    is UpdateStatus.Failed -> StatusText(stringResource(R.string.update_failed), AuroraRose)
                }
            }
            // The button is disabled only while Checking; during Downloading or after Failed, a
            // new check can still start.
            TextButton(
                onClick = { viewModel.checkUpdate() },
                enabled = status != UpdateStatus.Checking,
            ) {
                Text(stringResource(R.string.update_check_button))
            }
        }
        // An available version can be skipped: the start-up check then no longer offers it.
        (status as? UpdateStatus.Available)?.let { available ->
            TextButton(onClick = { viewModel.setDismissedUpdateVersion(available.info.versionCode) }) {
                // The skip stores the numeric versionCode, while the status text above shows
                // versionName.
                Text(stringResource(R.string.update_dont_ask))
            }
        }
    }
}

@Composable
private fun StatusText(text: String, color: Color) {
    // All status messages share this small style; only the colour differs per status.
    Text(text, style = MaterialTheme.typography.bodySmall, color = color)
}

/** О приложении: версия, дата сборки и канал из BuildConfig. */
@Composable
internal fun AboutCard() {
    GlassCard(accent = AuroraPink) {
        // The title inserts BuildConfig.VERSION_NAME into the version string resource.
        CardHeader(
            icon = Icons.Outlined.Info,
            tint = AuroraPink,
            title = stringResource(R.string.settings_version, BuildConfig.VERSION_NAME),
            desc = stringResource(R.string.settings_about_desc),
        )
        Spacer(Modifier.height(10.dp))
        GlassDivider()
        Spacer(Modifier.height(10.dp))
        // BUILD_DATE is shown exactly as BuildConfig holds it, with no date formatting here.
        Text(
            stringResource(R.string.settings_build_date, BuildConfig.BUILD_DATE),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(4.dp))
        // The match on "beta" is exact and case-sensitive, so "Beta" would show the stable label.
        InfoRow(
            stringResource(R.string.settings_channel),
            // Бета-канал подписан отдельно, любой другой — стабильный.
            stringResource(
                if (BuildConfig.RELEASE_CHANNEL == "beta") R.string.update_channel_beta
                else R.string.settings_channel_value,
            ),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.settings_about_copyright),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Язык: список языков; выбор другого языка только запрашивает подтверждение. */
@Composable
internal fun LanguageCard(current: String, onRequestChange: (LanguageOption) -> Unit) {
    GlassCard(accent = AuroraBlue) {
        CardHeader(
            icon = Icons.Outlined.Language,
            tint = AuroraBlue,
            title = stringResource(R.string.settings_language_title),
            desc = stringResource(R.string.settings_language_desc),
        )
        Spacer(Modifier.height(8.dp))
        // Both the row click and the RadioButton call onRequestChange with the same option, and
        // this also happens for the language that is already selected. The card itself never
        // changes the selection: it follows current, which the caller passes in.
        languageOptions.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onRequestChange(option) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("${option.flag}  ${stringResource(option.labelRes)}")
                // option.tag is compared with current by exact string equality, so current must
                // use the same tag form, e.g. "en".
                RadioButton(
                    selected = option.tag == current,
                    onClick = { onRequestChange(option) },
                )
            }
        }
    }
}

/** Резервная копия: экспорт JSON и восстановление из выбранного файла. */
@Composable
internal fun BackupSettingsCard(lastBackupAt: Long, onBackup: () -> Unit, onRestore: () -> Unit) {
    GlassCard(accent = AuroraAmber) {
        CardHeader(
            icon = Icons.Outlined.Backup,
            tint = AuroraAmber,
            title = stringResource(R.string.settings_backup_title),
            desc = stringResource(R.string.settings_backup_desc),
        )
        Spacer(Modifier.height(10.dp))
        // A value of 0 or below, e.g. 0 or -1, shows the never string. Any other value is read as
        // epoch milliseconds and formatted as a short date and time in the device's locale and
        // time zone.
        Text(
            "${stringResource(R.string.settings_backup_last)}: ${
                if (lastBackupAt <= 0L) stringResource(R.string.settings_backup_never)
                else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(lastBackupAt))
            }",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBackup) { Text(stringResource(R.string.settings_backup_export)) }
            // The weighted spacer pushes export to the start of the row and restore to the end.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onRestore) { Text(stringResource(R.string.settings_backup_restore)) }
        }
    }
}

/** Экспорт игроков таблицей CSV. */
@Composable
internal fun DataTransferCard(onExport: () -> Unit) {
    GlassCard(accent = AuroraMint) {
        CardHeader(
            icon = Icons.Outlined.Share,
            tint = AuroraMint,
            title = stringResource(R.string.settings_export_title),
            desc = stringResource(R.string.settings_export_desc),
        )
        Spacer(Modifier.height(8.dp))
        // The card only forwards the tap to onExport.
        TextButton(onClick = onExport) { Text(stringResource(R.string.action_share_csv)) }
    }
}
