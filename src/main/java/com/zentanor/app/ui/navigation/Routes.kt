/*
 * Holds the navigation route strings, the player-edit pattern with its optional key argument, and
 * the key and values for a player-edit result.
 */
package com.zentanor.app.ui.navigation

import com.zentanor.app.util.IdCodec

object Routes {
    const val DASHBOARD = "dashboard"
    const val PLAYERS = "players"
    const val HISTORY = "history"
    const val SETTINGS = "settings"

    /**
     * HISTORY is left out of this set.
     */
    val topLevelRoutes = setOf(DASHBOARD, PLAYERS, SETTINGS)

    const val PLAYER_EDIT_PATTERN = "player_edit?playerKey={playerKey}"
    const val PLAYER_KEY_ARG = "playerKey"

    /**
     * With no query part the optional playerKey argument is absent, while an existing id is passed
     * through IdCodec.encode first.
     */
    fun playerEditNew() = "player_edit"
    fun playerEdit(playerId: String) = "player_edit?playerKey=${IdCodec.encode(playerId)}"

    const val RESULT_KEY = "player_result"

    const val RESULT_SAVED = "saved"
    const val RESULT_DELETED = "deleted"
}
