/*
 * Callable wrapper that passes the chosen filter to viewModel.setFilter.
 */
package com.zentanor.app.ui.screens.history

internal class HistoryFilterSetter(private val viewModel: HistoryViewModel) : (HistoryFilter) -> Unit {
    override operator fun invoke(filter: HistoryFilter) {
        viewModel.setFilter(filter)
    }
}
