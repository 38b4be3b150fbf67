package com.zentanor.app.ui.screens.players

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.zentanor.app.R

/** Делиться нечем: в списке нет игроков. */
internal suspend fun showNoPlayersMessage(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.export_empty))
}

/** CsvExporter.share не смог записать файл или открыть выбор приложения. */
internal suspend fun showShareFailedMessage(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.export_error))
}
