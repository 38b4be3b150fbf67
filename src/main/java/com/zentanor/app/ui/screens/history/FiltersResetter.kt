/*
 * Callable wrapper that forwards a no-argument call to viewModel.resetFilters().
 */
package com.zentanor.app.ui.screens.history

internal class FiltersResetter(private val viewModel: HistoryViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.resetFilters()
    }
}
