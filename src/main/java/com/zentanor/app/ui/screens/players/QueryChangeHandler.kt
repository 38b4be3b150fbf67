/*
 * Passes each new search query straight to the view model's setQuery.
 */
package com.zentanor.app.ui.screens.players

internal class QueryChangeHandler(private val viewModel: PlayersViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
