/*
 * Renders the body of the players screen as a lazy column inside a box: one empty-state item when
 * the roster is empty, otherwise one swipeable row per player, keyed by id. Each row gets
 * remembered click, delete and quick-add handlers, and the delete handler also receives the shared
 * playerToDelete state.
 */
package com.zentanor.app.ui.screens.players

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zentanor.app.data.Player

/**
 * The scrolling list body of [PlayersScreen] — the empty state, or the swipeable roster.
 */
internal class PlayersListContent(
    private val state: State<PlayersUiState>,
    private val viewModel: PlayersViewModel,
    private val onAddPlayer: () -> Unit,
    private val onEditPlayer: (String) -> Unit,
    private val staleThreshold: Long,
    private val playerToDelete: MutableState<Player?>,
) {
    /**
     * Declared as a BoxScope operator extension, so the caller invokes it from inside a Box; it
     * reads state.value during composition, so the list recomposes when the state changes.
     */
    @Composable
    operator fun BoxScope.invoke() {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 112.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // An empty roster yields exactly one item.
            if (state.value.players.isEmpty()) {
                item { EmptyPlayersItem(viewModel, onAddPlayer, state)(this) }
            } else {
                // Keying by id keeps each row's composition state with its player across reorders,
                // so ids must be unique. The handlers are rebuilt only when their remember keys
                // change. A player with lastUpdated 900 and a threshold of 1000 is stale, but a
                // value of exactly 1000 is not.
                items(state.value.players, key = { it.id }) { player ->
                    SwipeablePlayerRow(
                        player = player,
                        onClick = remember(onEditPlayer, player) { EditPlayerClick(onEditPlayer, player) },
                        onDelete = remember(player) { DeletePlayerClick(player, playerToDelete) },
                        onQuickAdd = remember(viewModel, player) { AdjustTheftsClick(viewModel, player) },
                        isStale = player.lastUpdated < staleThreshold,
                        rank = state.value.rankOf(player.id),
                    )
                }
            }
        }
    }
}
