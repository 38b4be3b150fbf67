/*
 * Holds every figure the dashboard shows as one immutable snapshot, with defaults that describe an
 * empty state.
 */
package com.zentanor.app.ui.screens.dashboard

import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.TheftEvent

/**
 * isLoading defaults to true, so a default instance reads as still loading rather than as zero
 * data, and lastBackupAt defaults to 0L.
 */
data class DashboardUiState(
    val totalThefts: Int = 0,
    val totalPlayers: Int = 0,
    val averageThefts: Double = 0.0,
    val topPlayer: Player? = null,
    val roleTotals: Map<PlayerRole, Int> = emptyMap(),
    val staleCount: Int = 0,
    val recentEvents: List<TheftEvent> = emptyList(),
    val weekActivity: List<DayActivity> = emptyList(),
    val weekAdded: Int = 0,
    val weekRemoved: Int = 0,
    val weekChanges: Int = 0,
    val lastBackupAt: Long = 0L,
    val showBackupReminder: Boolean = false,
    val isLoading: Boolean = true,
)
