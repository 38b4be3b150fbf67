/*
 * Reads a backup file on the IO dispatcher and hands its text to the view model, or shows a
 * failure snackbar when nothing usable was read.
 */
package com.zentanor.app.ui.screens.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.zentanor.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(
    snackbarHostState: SnackbarHostState,
    context: Context,
    viewModel: SettingsViewModel,
    uri: Uri
) {
    val body = withContext(Dispatchers.IO) { readBackupText(context, uri) }
    // Covers a read failure (null) as well as an empty or whitespace-only file.
    if (body.isNullOrBlank()) {
        snackbarHostState.showSnackbar(context.getString(R.string.backup_restore_failed))
    } else {
        // Strip a leading byte-order mark before parsing.
        viewModel.restoreBackup(body.removePrefix("\uFEFF"))
    }
}
