/*
 * Click action that opens the player for one history entry by passing its event's playerId to
 * onOpenPlayer.
 */
package com.zentanor.app.ui.screens.history

internal class OpenPlayerAction(
    private val onOpenPlayer: (String) -> Unit,
    private val item: HistoryListItem,
) : () -> Unit {
    override operator fun invoke() {
        // item must be an Entry; any other row type fails the cast.
        onOpenPlayer((item as HistoryListItem.Entry).event.playerId)
    }
}
