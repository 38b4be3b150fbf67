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
        when (val it = items[index]) {
            is HistoryListItem.DayHeader -> DayHeader(it.dayStart)
            is HistoryListItem.Entry -> HistoryRow(it.event, remember(onOpenPlayer, it) { OpenPlayerAction(onOpenPlayer, it) })
        }
    }
}
