/*
 * Refresh callback that just calls refresh on the view model.
 */
package com.zentanor.app.ui.screens.players

internal class RefreshHandler(private val viewModel: PlayersViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
