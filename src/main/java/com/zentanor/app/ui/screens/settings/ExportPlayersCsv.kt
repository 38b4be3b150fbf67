/*
 * Loads players from the view model and shares them as CSV. It shows a snackbar when the list is
 * empty or sharing fails, and suspends while that snackbar is displayed.
 */
package com.zentanor.app.ui.screens.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.zentanor.app.R
import com.zentanor.app.util.CsvExporter

internal suspend fun exportPlayersCsv(
    viewModel: SettingsViewModel,
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    val players = viewModel.loadPlayers()
    if (players.isEmpty()) {
        snackbarHostState.showSnackbar(context.getString(R.string.export_empty))
    } else {
        val shared = CsvExporter.share(context, players)
        // A successful share shows no message; only a false return produces the error snackbar.
        if (!shared) {
            snackbarHostState.showSnackbar(context.getString(R.string.export_error))
        }
    }
}
