/*
 * Merges players, recent theft events, events since the week window start and settings into one
 * StateFlow. Any source emitting reruns toUiState, which derives totals, role sums, stale counts,
 * a seven-day activity series and a backup reminder flag.
 */
package com.zentanor.app.ui.screens.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRepository
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.TheftEvent
import com.zentanor.app.data.TheftLogRepository
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.data.settings.SettingsRepository
import com.zentanor.app.work.StaleDataWorker
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val repository: PlayerRepository,
    theftLogRepository: TheftLogRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * Computed once at construction as local midnight six days before today, so Thursday's window
     * opens at the previous Friday 00:00.
     */
    private val weekWindowStart: Long = weekWindowStart()

    /**
     * WhileSubscribed(5_000) keeps the sources collected for five seconds after the last
     * subscriber leaves, and DashboardUiState() shows until the first combined value.
     */
    val uiState: StateFlow<DashboardUiState> = combine(
        repository.players,
        theftLogRepository.recent,
        theftLogRepository.since(weekWindowStart),
        settingsRepository.settings,
    ) { players, events, weekEvents, settings ->
        toUiState(players, events, weekEvents, settings)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardUiState())

    suspend fun loadPlayersForExport(): List<Player> = repository.getAll()

    fun markBackupCreated() {
        viewModelScope.launch { settingsRepository.setLastBackupAt(System.currentTimeMillis()) }
    }

    private fun toUiState(
        players: List<Player>,
        events: List<TheftEvent>,
        weekEvents: List<TheftEvent>,
        settings: AppSettings,
    ): DashboardUiState {
        // Every role gets an entry, so a role no player holds maps to 0 rather than being absent.
        val byRole = PlayerRole.values().associateWith { role ->
            players.sumOf { player ->
                if (PlayerRole.fromStorage(player.role) == role) player.thefts else 0
            }
        }
        val totalThefts = players.sumOf { it.thefts }
        val now = System.currentTimeMillis()
        val staleCut = now - StaleDataWorker.STALE_AFTER_MILLIS
        val week = toWeekActivity(weekEvents)
        // Arguments are positional and must follow the constructor's order; the average is 0.0
        // with no players, and 10 thefts over 3 players gives about 3.33.
        return DashboardUiState(
            totalThefts,
            players.size,
            if (players.isEmpty()) 0.0 else totalThefts.toDouble() / players.size,
            players.maxByOrNull { it.thefts },
            byRole,
            players.count { it.lastUpdated < staleCut },
            events.take(RECENT_EVENTS),
            week,
            week.sumOf { it.added },
            week.sumOf { it.removed },
            week.sumOf { it.totalChanges },
            settings.lastBackupAt,
            // Remind when there is data and no backup yet, or the last one is too old
            players.isNotEmpty() && (settings.lastBackupAt <= 0L ||
                now - settings.lastBackupAt >= BACKUP_REMINDER_MILLIS),
            false,
        )
    }

    /**
     * Buckets events by local midnight and emits one entry per window day, oldest first, so days
     * without events still appear with zeros.
     */
    private fun toWeekActivity(events: List<TheftEvent>): List<DayActivity> {
        val byDay = events.groupBy { startOfDay(it.timestamp) }
        return weekDayStarts().map { dayStart ->
            val inDay = byDay[dayStart].orEmpty()
            // Positive deltas sum into added and negative ones add their magnitude to removed, so
            // +3, -2, -1 give added 3 and removed 3.
            DayActivity(
                dayStart = dayStart,
                added = inDay.filter { it.delta > 0 }.sumOf { it.delta },
                removed = inDay.filter { it.delta < 0 }.sumOf { -it.delta },
            )
        }
    }

    /**
     * Counts down from 6 to 0 so the list runs from six days ago to today, using the same default
     * time zone as startOfDay so the keys match.
     */
    private fun weekDayStarts(): List<Long> = (WEEK_DAYS - 1 downTo 0).map { daysAgo ->
        Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -daysAgo)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /**
     * Equals the first value of weekDayStarts and bounds the since query.
     */
    private fun weekWindowStart(): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -(WEEK_DAYS - 1))
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Truncates a timestamp to local midnight, giving the grouping key compared against
     * weekDayStarts.
     */
    private fun startOfDay(timestamp: Long): Long = Calendar.getInstance().apply {
        timeInMillis = timestamp
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    companion object {
        private const val RECENT_EVENTS = 6
        private const val WEEK_DAYS = 7
        private val BACKUP_REMINDER_MILLIS: Long = TimeUnit.DAYS.toMillis(7)
    }
}
