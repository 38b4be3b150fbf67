/*
 * Renders the list row at a given index, drawing a date header for a DayHeader and a tappable
 * event row for an Entry.
 */
package com.zentanor.app.ui.screens.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class HistoryItemContent(
    private val items: List<HistoryListItem>,
    private val onOpenPlayer: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must be within items; remember keeps one OpenPlayerAction per row until
        // onOpenPlayer or the item changes, so the row does not get a new click lambda on each
        // recomposition.
        when (val listItem = items[index]) {
            is HistoryListItem.DayHeader -> DayHeader(listItem.dayStart)
            is HistoryListItem.Entry -> HistoryRow(listItem.event, remember(onOpenPlayer, listItem) { OpenPlayerAction(onOpenPlayer, listItem) })
        }
    }
}
