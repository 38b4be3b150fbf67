package com.zentanor.app.ui.screens.edit

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.SnackbarHostState

import com.zentanor.app.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Handles the one-shot events of the player edit screen: navigates away after save/delete,
 * shows snackbars for failures and avatar results, and a toast when syncing fails.
 * On [PlayerEditEvent.NotFound] the snackbar is launched in [scope] before leaving via [onBack].
 */
internal class PlayerEditEventCollector(
    private val onSaved: () -> Unit,
    private val onDeleted: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onBack: () -> Unit
) : FlowCollector<PlayerEditEvent> {
    override suspend fun emit(value: PlayerEditEvent) {
        when (value) {
            PlayerEditEvent.Saved -> onSaved()
            PlayerEditEvent.Deleted -> onDeleted()
            // These snackbar branches suspend emit until the snackbar is dismissed, so the next
            // event waits until then.
            PlayerEditEvent.SaveFailed -> snackbarHostState.showSnackbar(context.getString(R.string.save_error))
            PlayerEditEvent.DeleteFailed -> snackbarHostState.showSnackbar(context.getString(R.string.delete_error))
            // Launching in scope keeps showSnackbar from suspending here, so onBack runs at once
            // rather than after the message is dismissed.
            PlayerEditEvent.NotFound ->
                scope.launch {
                    snackbarHostState.showSnackbar(context.getString(R.string.player_not_found))
                }.also { onBack() }
            PlayerEditEvent.AvatarUploaded ->
                snackbarHostState.showSnackbar(context.getString(R.string.avatar_uploaded))
            PlayerEditEvent.AvatarServerRequired ->
                snackbarHostState.showSnackbar(context.getString(R.string.avatar_server_required))
            is PlayerEditEvent.AvatarUploadFailed -> snackbarHostState.showSnackbar(value.message)
            is PlayerEditEvent.SyncFailed -> Toast.makeText(context, value.message, Toast.LENGTH_LONG).show()
        }
    }
}
