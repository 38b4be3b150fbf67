/*
 * Draws the list item shown when no players appear, choosing between two empty states from the
 * shared UI state. With filters active it shows a search-empty message whose clear action resets
 * the filters through the view model; otherwise it offers the caller's add-player callback.
 */
package com.zentanor.app.ui.screens.players

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zentanor.app.R
import com.zentanor.app.ui.components.EmptyState

internal class EmptyPlayersItem(
    private val viewModel: PlayersViewModel,
    private val onAddPlayer: () -> Unit,
    private val state: State<PlayersUiState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // fillParentMaxSize needs the LazyItemScope receiver, so the item takes the list's full
        // viewport, and the bottom padding keeps the last 72dp out of the centering area.
        Box(
            modifier = with(itemScope) { Modifier.fillParentMaxSize() }
                .padding(bottom = 72.dp),
            contentAlignment = Alignment.Center
        ) {
            if (state.value.hasActiveFilters) {
                // Keyed on viewModel, remember keeps the same lambda across recompositions, so
                // EmptyState is not handed a fresh onAction each time.
                val onReset = remember(viewModel) { { viewModel.resetFilters() } }
                EmptyState(
                    title = stringResource(R.string.empty_search_title),
                    text = stringResource(R.string.empty_search_text),
                    isSearchResult = true,
                    actionLabel = stringResource(R.string.action_clear),
                    onAction = onReset
                )
            } else {
                EmptyState(
                    title = stringResource(R.string.empty_players_title),
                    text = stringResource(R.string.empty_players_text),
                    actionLabel = stringResource(R.string.action_add_player),
                    onAction = onAddPlayer
                )
            }
        }
    }
}
