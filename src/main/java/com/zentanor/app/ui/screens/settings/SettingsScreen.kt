/*
 * Builds the settings screen, which covers app language, the notification switch, the sync server
 * key, recovery-key backup and file restore, and team keys and membership. SettingsScreen collects
 * four flows from the view model: settings, sync state, team state and recovery status. It keeps
 * text inputs and dialog state in remembered local variables and turns the model's one-off events
 * into snackbars, input updates or dialogs. Each dialog is shown while its nullable value is set
 * or its flag is true, and is closed by clearing that value. The private helpers give fields,
 * switches and segmented buttons a shared color scheme, lay out label/value rows, read the
 * notification state from the system, and open the system notification settings.
 */
package com.zentanor.app.ui.screens.settings

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zentanor.app.R
import com.zentanor.app.data.remote.CreatedTeamKey
import com.zentanor.app.data.remote.TeamKey
import com.zentanor.app.ui.AppViewModelProvider
import com.zentanor.app.ui.theme.AuroraBlue
import com.zentanor.app.ui.theme.AuroraCyan
import com.zentanor.app.ui.theme.AuroraViolet
import com.zentanor.app.ui.theme.LocalGlassColors
import com.zentanor.app.util.AppLanguage
import kotlinx.coroutines.launch

/**
 * Fixed list of languages, shown as radio rows in this order. Each tag is compared with the tag
 * held in currentLanguage to mark the selected row, and the chosen tag is passed to
 * AppLanguage.apply only after the confirmation dialog is accepted.
 */
private val languageOptions = listOf(
    LanguageOption("ru", "🇷🇺", R.string.language_ru),
    LanguageOption("ky", "🇰🇬", R.string.language_ky),
    LanguageOption("be", "🇧🇾", R.string.language_be),
    LanguageOption("en", "🇬🇧", R.string.language_en),
)

/**
 * The model defaults to one built by AppViewModelProvider.Factory through viewModel(), so it is
 * scoped to the current ViewModelStoreOwner and survives recomposition. Dialogs are declared
 * before the Scaffold, but each one only composes while its controlling state is set.
 */
@Composable
fun SettingsScreen(
    model: SettingsViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // settings.serverApiKey is the key for three effects below, so storing a new key or clearing
    // it re-runs the team refresh, the recovery status query and the input reset.
    val settings by model.settings.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The initial value is read once. Because remember does not re-run, the value is refreshed
    // explicitly after the permission result and on every ON_RESUME.
    var notificationsEnabled by remember {
        mutableStateOf(notificationsPermissionGranted(context))
    }
    // Updated only when the language dialog is confirmed. Cancelling leaves the radio selection
    // where it was.
    var currentLanguage by remember { mutableStateOf(AppLanguage.currentTag()) }
    // A non-null value opens the confirmation dialog. It is set only when the user taps a language
    // whose tag differs from currentLanguage.
    var pendingLanguage by remember { mutableStateOf<LanguageOption?>(null) }
    val syncState by model.syncState.collectAsStateWithLifecycle()
    val teamState by model.teamState.collectAsStateWithLifecycle()
    val recoveryExists by model.recoveryExists.collectAsStateWithLifecycle()
    // Editable copy of the server key. It is overwritten when the stored key changes and when a
    // SyncConnected event arrives, so any unsaved typing is replaced in either case.
    var serverKeyInput by remember { mutableStateOf("") }
    var serverKeyVisible by remember { mutableStateOf(false) }
    // Holds the last SyncError message. It is cleared each time Connect is pressed, so a stale
    // error never sits beside a new attempt.
    var syncError by remember { mutableStateOf<String?>(null) }
    var recoveryKey by remember { mutableStateOf<String?>(null) }
    var showDisconnectDialog by remember { mutableStateOf(false) }
    // Setting this to true restarts the team refresh effect. The effect sets it back to false, so
    // the next tap is again a real change from false to true. Without the reset, a second tap
    // would assign true to true and the effect would not restart.
    var teamRefreshRequested by remember { mutableStateOf(false) }
    var showCreateKeyDialog by remember { mutableStateOf(false) }
    var newKeyLabel by remember { mutableStateOf("") }
    // Only "editor" or "viewer" can be picked in the create dialog. The role survives between
    // openings of the dialog, while the label is cleared after each successful creation.
    var newKeyRole by remember { mutableStateOf("editor") }
    var createdTeamKey by remember { mutableStateOf<CreatedTeamKey?>(null) }
    var keyToRevoke by remember { mutableStateOf<TeamKey?>(null) }
    var inviteCode by remember { mutableStateOf<String?>(null) }
    var showJoinTeamDialog by remember { mutableStateOf(false) }
    var joinCode by remember { mutableStateOf("") }
    var showLeaveTeamDialog by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever the stored server key or the refresh flag
    // changes. This way the team list follows the current key and the manual refresh button.
    LaunchedEffect(settings.serverApiKey, teamRefreshRequested) {
        model.refreshTeam()
        teamRefreshRequested = false
    }
    // Recovery status is asked again for each stored key, because the status row depends on the
    // connected server.
    LaunchedEffect(settings.serverApiKey) {
        model.refreshRecoveryStatus()
    }
    // Copies the stored key into the field on first composition and after every change to it, for
    // example after disconnect sets it blank.
    LaunchedEffect(settings.serverApiKey) {
        serverKeyInput = settings.serverApiKey
    }
    // One-off events coming from the view model
    LaunchedEffect(Unit) {
        // Launched once with key Unit, so it keeps collecting while the screen stays composed.
        // showSnackbar suspends until the snackbar goes away, so events that arrive after a
        // Message wait until it is gone.
        model.events.collect { event ->
            when (event) {
                is SettingsEvent.Message ->
                    snackbarHostState.showSnackbar(context.getString(event.messageRes))
                is SettingsEvent.SyncError -> syncError = event.message
                is SettingsEvent.SyncConnected -> serverKeyInput = event.serverApiKey
                is SettingsEvent.RecoveryKeyGenerated -> recoveryKey = event.key
                is SettingsEvent.TeamKeyCreated -> {
                    // A created key closes the create dialog and opens the result dialog, because
                    // the create dialog never closes itself on confirm. Clearing the label makes
                    // the next creation start empty.
                    createdTeamKey = event.key
                    showCreateKeyDialog = false
                    newKeyLabel = ""
                }
                is SettingsEvent.InviteCodeCreated -> inviteCode = event.code
            }
        }
    }

    // The granted/denied result is ignored. State is read again from the system, so that both the
    // app-level switch and the permission count.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        notificationsEnabled = notificationsPermissionGranted(context)
    }
    // OpenDocument hands back null when the picker is cancelled, and then nothing happens.
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                // restoreFromFile suspends inside the screen's coroutine scope. Its Boolean result
                // selects the success or failure snackbar text.
                val restored = model.restoreFromFile(context, uri)
                snackbarHostState.showSnackbar(
                    context.getString(
                        if (restored) R.string.settings_restore_success else R.string.settings_restore_failed,
                    ),
                )
            }
        }
    }
    // Re-reading on resume picks up changes the user made in the system settings screen that
    // openNotificationSettings opened.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        notificationsEnabled = notificationsPermissionGranted(context)
    }
    // The switch never flips itself. On Android 13 or later without POST_NOTIFICATIONS, it asks
    // for the runtime permission. In every other case, such as Android 12 or an already granted
    // permission, it opens the system settings, where the user can turn notifications on or off.
    val requestNotifications: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // After the system dialog closes, the launcher callback re-reads the real state into
            // notificationsEnabled.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            openNotificationSettings(context)
        }
    }

    // Confirming clears the pending choice, records the new tag locally and hands it to
    // AppLanguage.apply. Dismissing or cancelling drops the choice without changing the selection.
    pendingLanguage?.let { option ->
        AlertDialog(
            onDismissRequest = { pendingLanguage = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingLanguage = null
                        currentLanguage = option.tag
                        AppLanguage.apply(option.tag)
                    },
                ) {
                    Text(stringResource(R.string.action_apply))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingLanguage = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_language_dialog_title)) },
            text = { Text(stringResource(R.string.settings_language_dialog_text)) },
        )
    }

    // Disconnect is confirmed first. model.disconnect is called before the dialog flag is cleared.
    if (showDisconnectDialog) {
        AlertDialog(
            onDismissRequest = { showDisconnectDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.disconnect()
                        showDisconnectDialog = false
                    },
                ) {
                    Text(stringResource(R.string.settings_sync_disconnect))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDisconnectDialog = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_sync_disconnect_title)) },
            text = { Text(stringResource(R.string.settings_sync_disconnect_text)) },
        )
    }

    // Shows the key generated by a RecoveryKeyGenerated event. Copy puts it on the clipboard and
    // shows a snackbar but leaves the dialog open, so only OK or dismiss clears the key.
    recoveryKey?.let { key ->
        AlertDialog(
            onDismissRequest = { recoveryKey = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("recovery key", key))
                        scope.launch {
                            snackbarHostState.showSnackbar(context.getString(R.string.settings_copied))
                        }
                    },
                ) {
                    Text(stringResource(R.string.action_copy))
                }
            },
            dismissButton = {
                TextButton(onClick = { recoveryKey = null }) {
                    Text(stringResource(R.string.crypto_recovery_ok))
                }
            },
            title = { Text(stringResource(R.string.crypto_recovery_dialog_title)) },
            text = { Text(key, modifier = Modifier.fillMaxWidth()) },
        )
    }

    // Confirm stays disabled while the label is blank or a team request is loading. It does not
    // close the dialog. Closing happens on TeamKeyCreated, so on any other outcome the typed label
    // and role stay in place.
    if (showCreateKeyDialog) {
        AlertDialog(
            onDismissRequest = { showCreateKeyDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { model.createTeamKey(newKeyLabel.trim(), newKeyRole) },
                    enabled = newKeyLabel.isNotBlank() && !teamState.isLoading,
                ) {
                    Text(stringResource(R.string.settings_team_create_key))
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreateKeyDialog = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_team_create_key_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = newKeyLabel,
                        onValueChange = { newKeyLabel = it },
                        label = { Text(stringResource(R.string.settings_team_key_label)) },
                        singleLine = true,
                        colors = syncFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // itemShape(index, count) gives the first and last of two buttons their
                    // rounded outer corners. Both indices must change together if a role is added.
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        SegmentedButton(
                            selected = newKeyRole == "editor",
                            onClick = { newKeyRole = "editor" },
                            shape = SegmentedButtonDefaults.itemShape(0, 2),
                            colors = glassSegmentedColors(),
                        ) {
                            Text(stringResource(teamRoleLabelRes("editor")))
                        }
                        SegmentedButton(
                            selected = newKeyRole == "viewer",
                            onClick = { newKeyRole = "viewer" },
                            shape = SegmentedButtonDefaults.itemShape(1, 2),
                            colors = glassSegmentedColors(),
                        ) {
                            Text(stringResource(teamRoleLabelRes("viewer")))
                        }
                    }
                }
            },
        )
    }

    // Opened by TeamKeyCreated. It shows the new key's label, role and token, and Copy leaves it
    // open until OK or dismiss clears createdTeamKey.
    createdTeamKey?.let { created ->
        AlertDialog(
            onDismissRequest = { createdTeamKey = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("team key", created.token))
                        scope.launch {
                            snackbarHostState.showSnackbar(context.getString(R.string.settings_copied))
                        }
                    },
                ) {
                    Text(stringResource(R.string.action_copy))
                }
            },
            dismissButton = {
                TextButton(onClick = { createdTeamKey = null }) {
                    Text(stringResource(R.string.crypto_recovery_ok))
                }
            },
            title = { Text(stringResource(R.string.settings_team_key_created_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    InfoRow(stringResource(R.string.settings_team_key_label), created.label)
                    InfoRow(
                        stringResource(R.string.settings_team_role),
                        stringResource(teamRoleLabelRes(created.role)),
                    )
                    Text(created.token, modifier = Modifier.fillMaxWidth())
                }
            },
        )
    }

    // Holds the key from the tapped row. Confirming passes its id to revokeTeamKey and closes the
    // dialog right away, without waiting for the result.
    keyToRevoke?.let { key ->
        AlertDialog(
            onDismissRequest = { keyToRevoke = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.revokeTeamKey(key.id)
                        keyToRevoke = null
                    },
                ) {
                    Text(stringResource(R.string.settings_team_revoke))
                }
            },
            dismissButton = {
                TextButton(onClick = { keyToRevoke = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_team_revoke_title)) },
            text = { Text(key.label) },
        )
    }

    // Leaving the team is confirmed first. model.leaveTeam is called before the flag is cleared.
    if (showLeaveTeamDialog) {
        AlertDialog(
            onDismissRequest = { showLeaveTeamDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.leaveTeam()
                        showLeaveTeamDialog = false
                    },
                ) {
                    Text(stringResource(R.string.settings_team_leave))
                }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveTeamDialog = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_team_leave_title)) },
            text = { Text(stringResource(R.string.settings_team_leave_text)) },
        )
    }

    // Set only by the InviteCodeCreated event. Copy keeps the dialog open, and only OK or dismiss
    // clears the code.
    inviteCode?.let { code ->
        AlertDialog(
            onDismissRequest = { inviteCode = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("invite code", code))
                        scope.launch {
                            snackbarHostState.showSnackbar(context.getString(R.string.settings_copied))
                        }
                    },
                ) {
                    Text(stringResource(R.string.action_copy))
                }
            },
            dismissButton = {
                TextButton(onClick = { inviteCode = null }) {
                    Text(stringResource(R.string.crypto_recovery_ok))
                }
            },
            title = { Text(stringResource(R.string.settings_team_invite_title)) },
            text = { Text(code, modifier = Modifier.fillMaxWidth()) },
        )
    }

    // Unlike the create dialog, Join closes at once after passing the trimmed code. joinCode is
    // not cleared, so reopening the dialog shows the last code typed.
    if (showJoinTeamDialog) {
        AlertDialog(
            onDismissRequest = { showJoinTeamDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.joinTeam(joinCode.trim())
                        showJoinTeamDialog = false
                    },
                    enabled = joinCode.isNotBlank(),
                ) {
                    Text(stringResource(R.string.settings_team_join))
                }
            },
            dismissButton = {
                TextButton(onClick = { showJoinTeamDialog = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_team_join_title)) },
            text = {
                OutlinedTextField(
                    value = joinCode,
                    onValueChange = { joinCode = it },
                    label = { Text(stringResource(R.string.settings_team_join_code)) },
                    singleLine = true,
                    colors = syncFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    // A transparent container lets whatever is drawn behind this screen show through. Snackbars
    // from events, restore, copy and generate all go through the one snackbarHostState.
    Scaffold(
        topBar = {
            Text(
                stringResource(R.string.settings_title),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(16.dp),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.settings_language), style = MaterialTheme.typography.titleMedium)
            // Both the row click and the radio click only set pendingLanguage when the tag
            // differs, so tapping the current language opens nothing.
            languageOptions.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            if (option.tag != currentLanguage) pendingLanguage = option
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("${option.flag}  ${stringResource(option.labelRes)}")
                    RadioButton(
                        selected = option.tag == currentLanguage,
                        onClick = {
                            if (option.tag != currentLanguage) pendingLanguage = option
                        },
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(stringResource(R.string.settings_notifications))
                // checked mirrors the state read from the system, not the tap. A tap only starts
                // the permission request or the settings screen.
                Switch(
                    checked = notificationsEnabled,
                    onCheckedChange = { requestNotifications() },
                    colors = glassSwitchColors(),
                )
            }

            Text(stringResource(R.string.settings_sync), style = MaterialTheme.typography.titleMedium)
            // The key is masked by default. The trailing button toggles serverKeyVisible between
            // PasswordVisualTransformation and no transformation.
            OutlinedTextField(
                value = serverKeyInput,
                onValueChange = { serverKeyInput = it },
                label = { Text(stringResource(R.string.settings_sync_server_key)) },
                singleLine = true,
                visualTransformation = if (serverKeyVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    TextButton(onClick = { serverKeyVisible = !serverKeyVisible }) {
                        Text(
                            stringResource(
                                if (serverKeyVisible) R.string.settings_sync_hide else R.string.settings_sync_show,
                            ),
                        )
                    }
                },
                colors = syncFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            syncError?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
            }
            // A null statusText hides the status row entirely.
            syncState.statusText?.let { status ->
                InfoRow(stringResource(R.string.settings_sync_status), status)
            }
            // Connect clears the old error, then passes the trimmed input; for example, " abc " is
            // sent as "abc". The button is disabled while a sync is running.
            Button(
                onClick = {
                    syncError = null
                    model.updateServerApiKey(serverKeyInput.trim())
                },
                enabled = !syncState.isSyncing,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.settings_sync_connect))
            }
            // Shown only when a key is stored, not when something is merely typed into the field.
            if (settings.serverApiKey.isNotBlank()) {
                OutlinedButton(
                    onClick = { showDisconnectDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.settings_sync_disconnect))
                }
            }

            Text(stringResource(R.string.settings_backup), style = MaterialTheme.typography.titleMedium)
            // A null value means the status is not known yet, so the row is hidden rather than
            // showing "not set".
            recoveryExists?.let { exists ->
                InfoRow(
                    stringResource(R.string.settings_recovery_status),
                    stringResource(if (exists) R.string.settings_recovery_set else R.string.settings_recovery_not_set),
                )
            }
            // The snackbar appears only after generateRecoveryKey returns, since both run in one
            // coroutine. The key itself arrives separately through a RecoveryKeyGenerated event.
            Button(
                onClick = {
                    scope.launch {
                        model.generateRecoveryKey()
                        snackbarHostState.showSnackbar(context.getString(R.string.settings_recovery_generated))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.settings_recovery_generate))
            }
            // The picker is limited to the application/json MIME type. The chosen URI goes to
            // restoreLauncher's callback.
            OutlinedButton(
                onClick = { restoreLauncher.launch(arrayOf("application/json")) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.settings_restore))
            }

            Text(stringResource(R.string.settings_team), style = MaterialTheme.typography.titleMedium)
            // Only sets the flag; the effect keyed on it does the refresh and resets it.
            TextButton(onClick = { teamRefreshRequested = true }) {
                Text(stringResource(R.string.settings_team_refresh))
            }
            // One row per key in teamState, each with its own Revoke button that stores that key
            // in keyToRevoke.
            teamState.keys.forEach { key ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight gives the label and role the remaining width, so the Revoke button
                    // stays at the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        InfoRow(key.label, stringResource(teamRoleLabelRes(key.role)))
                    }
                    TextButton(onClick = { keyToRevoke = key }) {
                        Text(stringResource(R.string.settings_team_revoke))
                    }
                }
            }
            Button(
                onClick = { showCreateKeyDialog = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.settings_team_create_key))
            }
            OutlinedButton(
                onClick = { showJoinTeamDialog = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.settings_team_join))
            }
            OutlinedButton(
                onClick = { showLeaveTeamDialog = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.settings_team_leave))
            }
        }
    }
}

/**
 * Maps a role string to its label. Any unknown role, for example "admin", falls back to the viewer
 * label.
 */
private fun teamRoleLabelRes(role: String): Int = when (role) {
    "owner" -> R.string.settings_team_role_owner
    "editor" -> R.string.settings_team_role_editor
    "viewer" -> R.string.settings_team_role_viewer
    else -> R.string.settings_team_role_viewer
}

/**
 * Reads LocalGlassColors and MaterialTheme, which is why it must be called from composition. It is
 * shared by the server key field and both dialog text fields.
 */
@Composable
private fun syncFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = LocalGlassColors.current.field,
    unfocusedContainerColor = LocalGlassColors.current.field,
    focusedBorderColor = AuroraBlue,
    unfocusedBorderColor = LocalGlassColors.current.borderStart,
    focusedLabelColor = AuroraBlue,
    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
    focusedTextColor = MaterialTheme.colorScheme.onSurface,
    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
    focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
    unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
    cursorColor = AuroraCyan,
)

/**
 * Checked colors use AuroraViolet with a white thumb, and unchecked colors follow the theme.
 */
@Composable
private fun glassSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = AuroraViolet,
    checkedBorderColor = AuroraViolet,
    uncheckedThumbColor = MaterialTheme.colorScheme.onSurfaceVariant,
    uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant,
    uncheckedBorderColor = MaterialTheme.colorScheme.outline,
)

/**
 * The selected role uses a translucent AuroraViolet fill, and unselected roles use the glass field
 * color and border.
 */
@Composable
private fun glassSegmentedColors(): SegmentedButtonColors = SegmentedButtonDefaults.colors(
    activeContainerColor = AuroraViolet.copy(alpha = 0.85f),
    activeContentColor = Color.White,
    activeBorderColor = AuroraViolet,
    inactiveContainerColor = LocalGlassColors.current.field,
    inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    inactiveBorderColor = LocalGlassColors.current.borderStart,
)

/**
 * Label on the left in a muted color, value pushed to the right edge in medium weight. It is used
 * for status rows, team key rows and the created-key details.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}

// Notifications count as enabled only if the app switch is on and, on Android 13+, the runtime permission is granted
private fun notificationsPermissionGranted(context: Context): Boolean {
    val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    // Before Android 13 there is no runtime notification permission, so the check short-circuits
    // to true.
    val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    return enabled && permissionGranted
}

/**
 * On Android 8.0 or later this opens the app's notification settings page by package name. Earlier
 * versions fall back to the app details page.
 */
private fun openNotificationSettings(context: Context) {
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
    } else {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
    }
    // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity. runCatching
    // drops any exception from startActivity, so a missing settings screen just means nothing
    // opens.
    runCatching {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
