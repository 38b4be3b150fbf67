/*
 * Click callback passing the bound player's id and a delta of 1 to the view model's adjustThefts.
 */
package com.zentanor.app.ui.screens.players

import com.zentanor.app.data.Player

internal class AdjustTheftsClick(
    private val viewModel: PlayersViewModel,
    private val player: Player,
) : () -> Unit {
    override fun invoke() {
        viewModel.adjustThefts(player.id, 1)
    }
}
