/*
 * Role filter callback forwarding the chosen role to setRoleFilter; null is passed through
 * unchanged.
 */
package com.zentanor.app.ui.screens.players

import com.zentanor.app.data.PlayerRole

internal class RoleFilterHandler(private val viewModel: PlayersViewModel) : (PlayerRole?) -> Unit {
    override fun invoke(role: PlayerRole?) {
        viewModel.setRoleFilter(role)
    }
}
