/*
 * Bundles the filter choices; a null role with staleOnly false applies no filtering.
 */
package com.zentanor.app.ui.screens.players

import com.zentanor.app.data.PlayerRole

internal data class PlayersFilterState(
    val role: PlayerRole? = null,
    val staleOnly: Boolean = false,
    val sort: PlayersSort = PlayersSort.THEFTS_DESC
)
