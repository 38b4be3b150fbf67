/*
 * Callable wrapper that passes the typed search text to viewModel.setQuery.
 */
package com.zentanor.app.ui.screens.history

internal class HistoryQuerySetter(private val viewModel: HistoryViewModel) : (String) -> Unit {
    override operator fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
