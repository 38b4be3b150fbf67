/*
 * Forwards the chosen PlayersSort to the view model's setSort.
 */
package com.zentanor.app.ui.screens.players

internal class SortHandler(private val viewModel: PlayersViewModel) : (PlayersSort) -> Unit {
    override fun invoke(sort: PlayersSort) {
        viewModel.setSort(sort)
    }
}
