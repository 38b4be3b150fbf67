/*
 * Merges the repository's log stream, the search text and the filter into one screen state,
 * rebuilt whenever any of the three changes. The setters only write the two input flows, and
 * combine does the searching, filtering and day grouping. Clearing runs in the view model scope
 * and then sends a one-off Cleared event.
 */
package com.zentanor.app.ui.screens.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentanor.app.data.TheftLogRepository
import java.util.Calendar
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val theftLogRepository: TheftLogRepository
) : ViewModel() {

    private val query = MutableStateFlow("")
    private val filter = MutableStateFlow(HistoryFilter.ALL)
    /**
     * A buffer of one lets emit return without waiting for a slow collector; with no collector,
     * the event is dropped.
     */
    private val _events = MutableSharedFlow<HistoryEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<HistoryEvent> = _events.asSharedFlow()

    val uiState: StateFlow<HistoryUiState> = combine(
        theftLogRepository.all,
        query,
        filter
    ) { events, q, f ->
        val trimmed = q.trim()
        // Search trims the query and matches nickname or player id, ignoring case; a blank query
        // keeps every event.
        val searched = if (trimmed.isEmpty()) {
            events
        } else {
            events.filter { it.nickname.contains(trimmed, ignoreCase = true) || it.playerId.contains(trimmed, ignoreCase = true) }
        }

        val filtered = when (f) {
            HistoryFilter.ALL -> searched
            HistoryFilter.ADDED -> searched.filter { it.delta > 0 }
            HistoryFilter.REMOVED -> searched.filter { it.delta < 0 }
        }

        val items = mutableListOf<HistoryListItem>()
        var currentDay: Long? = null
        // A header is added whenever an event's day differs from the previous one, so grouping
        // relies on the repository's event order.
        for (event in filtered) {
            val day = startOfDay(event.timestamp)
            if (currentDay == null || day != currentDay) {
                currentDay = day
                items += HistoryListItem.DayHeader(day)
            }
            items += HistoryListItem.Entry(event)
        }

        // Totals count the whole log rather than the filtered rows; for example, deltas 3, -2 and
        // -5 give addedTotal 3 and removedTotal 7.
        HistoryUiState(
            items = items,
            query = q,
            filter = f,
            totalEvents = events.size,
            addedTotal = events.filter { it.delta > 0 }.sumOf { it.delta },
            removedTotal = events.filter { it.delta < 0 }.sumOf { -it.delta },
            isLoading = false
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = HistoryUiState()
    )

    fun setQuery(value: String) {
        query.value = value
    }

    fun setFilter(value: HistoryFilter) {
        filter.value = value
    }

    fun resetFilters() {
        query.value = ""
        filter.value = HistoryFilter.ALL
    }

    fun clearAll() {
        viewModelScope.launch {
            theftLogRepository.clearAll()
            _events.emit(HistoryEvent.Cleared)
        }
    }

    /**
     * Uses the default Calendar's local time zone, so a timestamp at 15:42 maps to 00:00 of that
     * same day.
     */
    private fun startOfDay(timestamp: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = timestamp
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
}
