/*
 * Click callback forwarding the bound player's id to the supplied onEditPlayer function.
 */
package com.zentanor.app.ui.screens.players

import com.zentanor.app.data.Player

internal class EditPlayerClick(
    private val onEditPlayer: (String) -> Unit,
    private val player: Player,
) : () -> Unit {
    override fun invoke() {
        onEditPlayer(player.id)
    }
}
