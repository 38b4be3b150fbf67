package com.zentanor.app.ui.screens.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.zentanor.app.R

// Confirms to the user that the key was copied to the clipboard.
internal suspend fun showKeyCopiedSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    // showSnackbar suspends until the snackbar is dismissed, so call this from a coroutine.
    snackbarHostState.showSnackbar(context.getString(R.string.settings_key_copied))
}
