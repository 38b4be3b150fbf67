/*
 * Click callback that writes its player into the shared playerToDelete state; no deletion happens
 * in this call.
 */
package com.zentanor.app.ui.screens.players

import androidx.compose.runtime.MutableState
import com.zentanor.app.data.Player

internal class DeletePlayerClick(
    private val player: Player,
    private val playerToDelete: MutableState<Player?>,
) : () -> Unit {
    override fun invoke() {
        playerToDelete.value = player
    }
}
