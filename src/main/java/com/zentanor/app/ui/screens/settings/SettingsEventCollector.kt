/*
 * Turns each settings event from the view model into a snackbar message and, for some events,
 * writes results back into the screen's Compose states. collectSettingsEvents builds one
 * SettingsEventCollector from those states and hands it to viewModel.events.collect, so every
 * event goes through emit. emit first picks the message and updates the matching states inside a
 * single when, then shows the message. Because showSnackbar suspends until the snackbar is
 * dismissed, the next event is handled only after the current message has gone.
 */
package com.zentanor.app.ui.screens.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zentanor.app.R
import com.zentanor.app.data.remote.CreatedTeamKey
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds references to state that the screen owns and writes into it; it keeps no state of its own,
 * so creating one per collection is enough.
 */
internal class SettingsEventCollector(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val keyStatus: MutableState<String?>,
    private val apiKeyInput: MutableState<String>,
    private val createdKey: MutableState<String?>,
    private val createdTeamKey: MutableState<CreatedTeamKey?>,
    private val showCreateTeamKey: MutableState<Boolean>,
    private val teamKeyLabel: MutableState<String>,
    private val recoveryCode: MutableState<String?>
) : FlowCollector<SettingsEvent> {
    /**
     * Called once per event, one after another, on the collecting coroutine.
     */
    override suspend fun emit(value: SettingsEvent) {
        // The when is used as a value, so it must cover every SettingsEvent type, and a new event
        // type needs a branch here before this compiles.
        val msg = when (value) {
            is SettingsEvent.KeyChecked -> {
                // Legacy keys get their own confirmation text; both cases set the same status and
                // snackbar text.
                val text = context.getString(
                    if (value.isLegacy) R.string.settings_sync_key_legacy_ok else R.string.settings_sync_key_ok
                )
                // The status shown next to the key field and the snackbar carry the same text.
                keyStatus.value = text
                text
            }

            is SettingsEvent.KeyCreated -> {
                // A newly created key replaces whatever was typed in the key field and is marked
                // valid straight away, without a separate check.
                apiKeyInput.value = value.key
                keyStatus.value = context.getString(R.string.settings_sync_key_ok)
                // The key is also kept in createdKey; the snackbar shows only the title text, not
                // the key.
                createdKey.value = value.key
                context.getString(R.string.settings_key_created_title)
            }

            is SettingsEvent.Synced ->
                context.getString(R.string.settings_sync_success, value.players, value.pushed)

            is SettingsEvent.Conflicts ->
                context.resources.getQuantityString(R.plurals.conflicts_found, value.count, value.count)

            is SettingsEvent.UpdateReady ->
                context.getString(R.string.update_available_title, value.info.versionName)

            is SettingsEvent.UpdateFailed -> value.message
            is SettingsEvent.UpdateUpToDate -> context.getString(R.string.update_is_latest)

            is SettingsEvent.Restored ->
                context.getString(R.string.backup_restore_success, value.added, value.updated, value.skipped)

            is SettingsEvent.RestoreFailed -> context.getString(R.string.backup_restore_failed)

            is SettingsEvent.TeamKeyCreated -> {
                // Creating a team key also closes the create form and empties its label, so the
                // next creation starts blank.
                createdTeamKey.value = value.created
                showCreateTeamKey.value = false
                teamKeyLabel.value = ""
                context.getString(R.string.settings_team_new_title)
            }

            is SettingsEvent.TeamKeyRevoked -> context.getString(R.string.settings_team_revoked)
            is SettingsEvent.TeamFailed -> value.message

            is SettingsEvent.RecoveryCodeCreated -> {
                // The recovery code goes only into recoveryCode; the snackbar shows only a title.
                recoveryCode.value = value.code
                context.getString(R.string.settings_recovery_created_title)
            }

            is SettingsEvent.RecoveryRestored -> {
                // Unlike KeyCreated, a restored key fills the field but leaves keyStatus
                // unchanged.
                apiKeyInput.value = value.key
                context.getString(R.string.settings_recovery_restored)
            }

            is SettingsEvent.RecoveryFailed -> value.message
            is SettingsEvent.Error -> value.message
        }
        // Error events show their own message text as it is, without a string resource.
        snackbarHostState.showSnackbar(msg)
    }
}

/**
 * Suspends until its coroutine is cancelled (viewModel.events never completes), so it needs its
 * own coroutine. One SettingsEventCollector receives every event and writes its results into the
 * states passed here.
 */
internal suspend fun collectSettingsEvents(
    viewModel: SettingsViewModel,
    context: Context,
    snackbarHostState: SnackbarHostState,
    keyStatus: MutableState<String?>,
    apiKeyInput: MutableState<String>,
    createdKey: MutableState<String?>,
    createdTeamKey: MutableState<CreatedTeamKey?>,
    showCreateTeamKey: MutableState<Boolean>,
    teamKeyLabel: MutableState<String>,
    recoveryCode: MutableState<String?>
) {
    // The same collector instance receives every event for as long as the collection runs.
    viewModel.events.collect(
        SettingsEventCollector(
            context = context,
            snackbarHostState = snackbarHostState,
            keyStatus = keyStatus,
            apiKeyInput = apiKeyInput,
            createdKey = createdKey,
            createdTeamKey = createdTeamKey,
            showCreateTeamKey = showCreateTeamKey,
            teamKeyLabel = teamKeyLabel,
            recoveryCode = recoveryCode
        )
    )
}
