/*
 * Immutable snapshot of the history screen: grouped rows, search text, filter choice and log-wide
 * totals; whitespace-only queries don't count as active filtering.
 */
package com.zentanor.app.ui.screens.history

data class HistoryUiState(
    val items: List<HistoryListItem> = emptyList(),
    val query: String = "",
    val filter: HistoryFilter = HistoryFilter.ALL,
    val totalEvents: Int = 0,
    val addedTotal: Int = 0,
    val removedTotal: Int = 0,
    val isLoading: Boolean = true
) {
    val hasActiveFilters: Boolean
        get() = query.isNotBlank() || filter != HistoryFilter.ALL
}
