/*
 * Row action for clearing history that only asks for confirmation: a tap sets the shared
 * confirmClear flag to true, and whatever reads that flag does the actual clearing.
 */
package com.zentanor.app.ui.screens.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.zentanor.app.R

internal class HistoryClearButton(
    private val confirmClear: MutableState<Boolean>,
    private val state: State<HistoryUiState>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading state.value here makes the button recompose when the count changes; with
        // totalEvents of 0 it is disabled, since there is nothing to clear.
        IconButton(
            onClick = { confirmClear.value = true },
            enabled = state.value.totalEvents > 0,
        ) {
            Icon(
                Icons.Default.DeleteSweep,
                stringResource(R.string.history_clear_title)
            )
        }
    }
}
