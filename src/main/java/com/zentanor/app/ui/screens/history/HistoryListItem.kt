/*
 * A history list row: either a day header holding dayStart, or an Entry wrapping a TheftEvent.
 */
package com.zentanor.app.ui.screens.history

import com.zentanor.app.data.TheftEvent

sealed interface HistoryListItem {
    data class DayHeader(val dayStart: Long) : HistoryListItem
    data class Entry(val event: TheftEvent) : HistoryListItem
}
