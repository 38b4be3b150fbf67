/*
 * Builds the settings screen, which covers app language, the notification switch, the sync server
 * key, recovery-key backup and file restore, and team keys. SettingsScreen collects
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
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
internal val languageOptions = listOf(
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
    val settings = model.settings.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The initial value is read once. Because remember does not re-run, the value is refreshed
    // explicitly after the permission result and on every ON_RESUME.
    val notificationsEnabled = remember {
        mutableStateOf(notificationsPermissionGranted(context))
    }
    // Updated only when the language dialog is confirmed. Cancelling leaves the radio selection
    // where it was.
    val currentLanguage = remember { mutableStateOf(AppLanguage.currentTag()) }
    // A non-null value opens the confirmation dialog. It is set only when the user taps a language
    // whose tag differs from currentLanguage.
    val pendingLanguage = remember { mutableStateOf<LanguageOption?>(null) }
    val syncState = model.syncState.collectAsStateWithLifecycle()
    val teamState = model.teamState.collectAsStateWithLifecycle()
    val recoveryExists = model.recoveryExists.collectAsStateWithLifecycle()
    // Editable copy of the server key. It is overwritten when the stored key changes and when a
    // key is created or restored, so any unsaved typing is replaced in either case.
    val serverKeyInput = remember { mutableStateOf("") }
    val serverKeyVisible = remember { mutableStateOf(false) }
    // Holds the last key check result. It is cleared on every edit of the field, so a stale
    // message never sits beside a new key.
    val keyStatus = remember { mutableStateOf<String?>(null) }
    // Replacing a stored key asks first; a created key is then shown with copy.
    val confirmCreateKey = remember { mutableStateOf(false) }
    val createdKey = remember { mutableStateOf<String?>(null) }
    val recoveryCode = remember { mutableStateOf<String?>(null) }
    val confirmNewRecovery = remember { mutableStateOf(false) }
    val showRecoveryRestore = remember { mutableStateOf(false) }
    val recoveryCodeInput = remember { mutableStateOf("") }
    // The team card starts folded; opening it loads the key list.
    val teamExpanded = remember { mutableStateOf(false) }
    val showCreateKeyDialog = remember { mutableStateOf(false) }
    val newKeyLabel = remember { mutableStateOf("") }
    // The role survives between openings of the dialog, while the label is cleared after each
    // successful creation.
    val newKeyRole = remember { mutableStateOf("editor") }
    val createdTeamKey = remember { mutableStateOf<CreatedTeamKey?>(null) }
    val keyToRevoke = remember { mutableStateOf<TeamKey?>(null) }

    // Runs whenever the stored server key changes while the team card is open, so the team list
    // follows the current key.
    LaunchedEffect(settings.value.serverApiKey) {
        if (teamExpanded.value) model.loadTeam(force = true)
    }
    // Recovery status is asked again for each stored key, because the status row depends on the
    // connected server.
    LaunchedEffect(settings.value.serverApiKey) {
        model.loadRecoveryStatus()
    }
    // Copies the stored key into the field on first composition and after every change to it, for
    // example after a blank save clears it.
    LaunchedEffect(settings.value.serverApiKey) {
        syncApiKeyInput(settings, serverKeyInput)
    }
    // One-off events coming from the view model
    LaunchedEffect(Unit) {
        // Launched once with key Unit, so it keeps collecting while the screen stays composed.
        // showSnackbar suspends until the snackbar goes away, so events that arrive after a
        // message wait until it is gone.
        collectSettingsEvents(
            viewModel = model,
            context = context,
            snackbarHostState = snackbarHostState,
            keyStatus = keyStatus,
            apiKeyInput = serverKeyInput,
            createdKey = createdKey,
            createdTeamKey = createdTeamKey,
            showCreateTeamKey = showCreateKeyDialog,
            teamKeyLabel = newKeyLabel,
            recoveryCode = recoveryCode,
        )
    }

    // The granted/denied result is ignored. State is read again from the system, so that both the
    // app-level switch and the permission count.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        notificationsEnabled.value = notificationsPermissionGranted(context)
    }
    // OpenDocument hands back null when the picker is cancelled, and then nothing happens.
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                // restoreBackup reads the file and hands it to the model; the result arrives as a
                // Restored or RestoreFailed event, and an unreadable file reports failure at once.
                restoreBackup(snackbarHostState, context, model, uri)
            }
        }
    }
    // Re-reading on resume picks up changes the user made in the system settings screen that
    // openNotificationSettings opened.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        notificationsEnabled.value = notificationsPermissionGranted(context)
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
    pendingLanguage.value?.let { option ->
        AlertDialog(
            onDismissRequest = { pendingLanguage.value = null },
            confirmButton = {
                ApplyLanguageButton(option, pendingLanguage, currentLanguage)
            },
            dismissButton = {
                CancelLanguageButton(pendingLanguage)
            },
            title = { Text(stringResource(R.string.language_restart_title)) },
            text = { Text(stringResource(R.string.language_restart_message)) },
        )
    }

    // Creating a key while one is stored starts a new workspace, so it is confirmed first.
    if (confirmCreateKey.value) {
        AlertDialog(
            onDismissRequest = { confirmCreateKey.value = false },
            confirmButton = { ConfirmCreateKeyButton(model, confirmCreateKey) },
            dismissButton = { CancelCreateKeyButton(confirmCreateKey) },
            title = { Text(stringResource(R.string.settings_key_replace_title)) },
            text = { Text(stringResource(R.string.settings_key_replace_message)) },
        )
    }

    // Shows the key from a KeyCreated event. Copy puts it on the clipboard and shows a snackbar
    // but leaves the dialog open, so only Close or dismiss clears the key.
    createdKey.value?.let { key ->
        AlertDialog(
            onDismissRequest = { createdKey.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("sync key", key))
                        scope.launch { showKeyCopiedSnackbar(snackbarHostState, context) }
                    },
                ) {
                    Text(stringResource(R.string.settings_key_copy))
                }
            },
            dismissButton = {
                TextButton(onClick = { createdKey.value = null }) {
                    Text(stringResource(R.string.settings_key_close))
                }
            },
            title = { Text(stringResource(R.string.settings_key_created_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.settings_key_created_message))
                    Text(key, modifier = Modifier.fillMaxWidth())
                }
            },
        )
    }

    // An existing recovery code stops working once a new one is made, so it is confirmed first.
    if (confirmNewRecovery.value) {
        AlertDialog(
            onDismissRequest = { confirmNewRecovery.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmNewRecovery.value = false
                        model.createRecoveryCode()
                    },
                ) {
                    Text(stringResource(R.string.settings_recovery_recreate))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmNewRecovery.value = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_recovery_replace_title)) },
            text = { Text(stringResource(R.string.settings_recovery_replace_message)) },
        )
    }

    // Shows the code from a RecoveryCodeCreated event. Copy puts it on the clipboard and shows a
    // snackbar but leaves the dialog open, so only Close or dismiss clears the code.
    recoveryCode.value?.let { code ->
        AlertDialog(
            onDismissRequest = { recoveryCode.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("recovery key", code))
                        scope.launch {
                            snackbarHostState.showSnackbar(context.getString(R.string.settings_key_copied))
                        }
                    },
                ) {
                    Text(stringResource(R.string.settings_recovery_copy))
                }
            },
            dismissButton = {
                TextButton(onClick = { recoveryCode.value = null }) {
                    Text(stringResource(R.string.settings_key_close))
                }
            },
            title = { Text(stringResource(R.string.settings_recovery_created_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.settings_recovery_created_message))
                    Text(code, modifier = Modifier.fillMaxWidth())
                }
            },
        )
    }

    // Confirm stays disabled while a team key is being created. It does not close the dialog.
    // Closing happens on TeamKeyCreated, so on any other outcome the typed label and role stay in
    // place.
    if (showCreateKeyDialog.value) {
        AlertDialog(
            onDismissRequest = { showCreateKeyDialog.value = false },
            confirmButton = {
                ConfirmCreateTeamKeyButton(model, newKeyLabel, newKeyRole, teamState)
            },
            dismissButton = {
                CancelCreateTeamKeyButton(showCreateKeyDialog)
            },
            title = { Text(stringResource(R.string.settings_team_new_title)) },
            text = {
                NewTeamKeyFields(newKeyLabel, newKeyRole)
            },
        )
    }

    // Opened by TeamKeyCreated. It shows the new key's label, role and key, and Copy leaves it
    // open until Close or dismiss clears createdTeamKey.
    createdTeamKey.value?.let { created ->
        AlertDialog(
            onDismissRequest = { createdTeamKey.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("team key", created.key))
                        scope.launch {
                            snackbarHostState.showSnackbar(context.getString(R.string.settings_key_copied))
                        }
                    },
                ) {
                    Text(stringResource(R.string.settings_team_copy_key))
                }
            },
            dismissButton = {
                TextButton(onClick = { createdTeamKey.value = null }) {
                    Text(stringResource(R.string.settings_key_close))
                }
            },
            title = { Text(stringResource(R.string.settings_key_created_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.settings_team_key_created_message))
                    InfoRow(stringResource(R.string.settings_team_label), created.label)
                    InfoRow(
                        stringResource(R.string.settings_team_role),
                        stringResource(teamRoleLabelRes(created.role)),
                    )
                    Text(created.key, modifier = Modifier.fillMaxWidth())
                }
            },
        )
    }

    // Holds the key from the tapped row. Confirming passes it to revokeTeamKey and closes the
    // dialog right away, without waiting for the result.
    keyToRevoke.value?.let { key ->
        AlertDialog(
            onDismissRequest = { keyToRevoke.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.revokeTeamKey(key)
                        keyToRevoke.value = null
                    },
                ) {
                    Text(stringResource(R.string.settings_team_revoke))
                }
            },
            dismissButton = {
                TextButton(onClick = { keyToRevoke.value = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_team_revoke_title)) },
            text = { Text("${key.label}\n\n${stringResource(R.string.settings_team_revoke_message)}") },
        )
    }

    // Restore closes at once after passing the trimmed code. The code is not cleared, so
    // reopening the dialog shows the last code typed.
    if (showRecoveryRestore.value) {
        AlertDialog(
            onDismissRequest = { showRecoveryRestore.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.restoreWithRecoveryCode(recoveryCodeInput.value.trim())
                        showRecoveryRestore.value = false
                    },
                    enabled = recoveryCodeInput.value.isNotBlank(),
                ) {
                    Text(stringResource(R.string.settings_recovery_restore))
                }
            },
            dismissButton = {
                TextButton(onClick = { showRecoveryRestore.value = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_recovery_restore_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.settings_recovery_restore_message))
                    OutlinedTextField(
                        value = recoveryCodeInput.value,
                        onValueChange = { recoveryCodeInput.value = it },
                        label = { Text(stringResource(R.string.settings_recovery_code_label)) },
                        singleLine = true,
                        colors = syncFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }

    // A transparent container lets whatever is drawn behind this screen show through. Snackbars
    // from events, restore and copy all go through the one snackbarHostState.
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
        SettingsScreenContent(
            settings = settings,
            viewModel = model,
            requestNotifications = requestNotifications,
            syncState = syncState,
            teamState = teamState,
            recoveryExists = recoveryExists,
            scope = scope,
            context = context,
            restoreLauncher = restoreLauncher,
            notificationsGranted = notificationsEnabled,
            apiKeyInput = serverKeyInput,
            keyVisible = serverKeyVisible,
            keyStatus = keyStatus,
            confirmCreateKey = confirmCreateKey,
            teamExpanded = teamExpanded,
            teamKeyToRevoke = keyToRevoke,
            showCreateTeamKey = showCreateKeyDialog,
            confirmNewRecovery = confirmNewRecovery,
            showRecoveryRestore = showRecoveryRestore,
            currentLanguage = currentLanguage,
            pendingLanguage = pendingLanguage,
            snackbarHostState = snackbarHostState,
        )(padding)
    }
}

/**
 * Maps a role string to its label. Any unknown role, for example "admin", falls back to the viewer
 * label.
 */
internal fun teamRoleLabelRes(role: String): Int = when (role) {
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
internal fun syncFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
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
internal fun glassSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = AuroraViolet,
    checkedBorderColor = AuroraViolet,
    uncheckedThumbColor = MaterialTheme.colorScheme.onSurfaceVariant,
    uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant,
    uncheckedBorderColor = MaterialTheme.colorScheme.outline,
)

/**
 * The selected option uses a translucent AuroraViolet fill, and unselected options use the glass
 * field color and border.
 */
@Composable
internal fun glassSegmentedColors(): SegmentedButtonColors = SegmentedButtonDefaults.colors(
    activeContainerColor = AuroraViolet.copy(alpha = 0.85f),
    activeContentColor = Color.White,
    activeBorderColor = AuroraViolet,
    inactiveContainerColor = LocalGlassColors.current.field,
    inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    inactiveBorderColor = LocalGlassColors.current.borderStart,
)

/**
 * Label on the left in a muted color, value pushed to the right edge in medium weight. It is used
 * for the About channel row and the created team key's details.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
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
