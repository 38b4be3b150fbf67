/*
 * Top-bar share button that exports the players held in the UI state as CSV or reports why it
 * could not. An empty list launches a snackbar saying there are no players; otherwise
 * CsvExporter.share runs, and a failure message is launched only when it returns false.
 */
package com.zentanor.app.ui.screens.players

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zentanor.app.R
import com.zentanor.app.util.CsvExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlayersTopBarShareAction(
    private val state: State<PlayersUiState>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // allPlayers is read inside the lambda, at click time, so the remembered lambda still sees
        // the newest list without being rebuilt.
        val onShare: () -> Unit = remember(state, scope, context) {
            {
                val players = state.value.allPlayers
                when {
                    players.isEmpty() -> scope.launch { showNoPlayersMessage(snackbarHostState, context) }
                    // share itself runs synchronously inside the click; only the failure message
                    // is launched on the coroutine scope.
                    !CsvExporter.share(context, players) -> scope.launch { showShareFailedMessage(snackbarHostState, context) }
                }
            }
        }
        IconButton(
            onClick = onShare,
            content = { Icon(Icons.Default.Share, contentDescription = stringResource(R.string.cd_export)) }
        )
    }
}
