/*
 * Flow collector that turns each HistoryEvent into user feedback, showing the history_cleared text
 * in a snackbar for a Cleared event.
 */
package com.zentanor.app.ui.screens.history

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.zentanor.app.R
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryClearedCollector(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) : FlowCollector<HistoryEvent> {
    override suspend fun emit(value: HistoryEvent) {
        // showSnackbar suspends until the snackbar goes away, so the next event is collected only
        // after that.
        when (value) {
            HistoryEvent.Cleared ->
                snackbarHostState.showSnackbar(context.getString(R.string.history_cleared))
        }
    }
}
