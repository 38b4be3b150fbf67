/*
 * Holds the players screen's state: the full roster, the filtered players shown, and the query,
 * filter, sort and rank settings that the derived values read.
 */
package com.zentanor.app.ui.screens.players

import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRole

data class PlayersUiState(
    val players: List<Player> = emptyList(),
    val allPlayers: List<Player> = emptyList(),
    val query: String = "",
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val roleFilter: PlayerRole? = null,
    val staleOnly: Boolean = false,
    val sort: PlayersSort = PlayersSort.THEFTS_DESC,
    val topRanks: Map<String, Int> = emptyMap()
) {
    val hasAnyPlayers: Boolean get() = allPlayers.isNotEmpty()
    /**
     * A query of only whitespace does not count as an active filter.
     */
    val hasActiveFilters: Boolean get() = query.isNotBlank() || roleFilter != null || staleOnly

    /** Players shown after search and filters; the title shows it next to the total thefts. */
    val visibleCount: Int get() = players.size
    /**
     * Sums over allPlayers, so search and filters never change the total.
     */
    val totalThefts: Int get() = allPlayers.sumOf { it.thefts }

    /**
     * An id missing from topRanks gives 0.
     */
    fun rankOf(playerId: String): Int = topRanks[playerId] ?: 0
}
