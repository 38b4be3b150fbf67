/*
 * Sort orders for the players list; THEFTS_DESC is the default in both state classes.
 */
package com.zentanor.app.ui.screens.players

enum class PlayersSort {
    THEFTS_DESC,
    NICKNAME_ASC,
    UPDATED_ASC,
    UPDATED_DESC
}
