/*
 * Defines a closed set of players-screen outcomes: a sync or delete failure, a refresh, a deletion
 * and a theft change.
 */
package com.zentanor.app.ui.screens.players

sealed interface PlayersEvent {
    data class SyncFailed(val message: String) : PlayersEvent
    data object Refreshed : PlayersEvent
    data object DeleteFailed : PlayersEvent
    data object PlayerDeleted : PlayersEvent
    /**
     * Carries the nickname with the id, so a receiver can name the player without a lookup.
     */
    data class TheftAdjusted(
        val playerId: String,
        val nickname: String,
        val delta: Int,
        val newTotal: Int
    ) : PlayersEvent
}
