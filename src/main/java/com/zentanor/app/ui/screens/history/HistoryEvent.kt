/*
 * One-off signals about the history screen; Cleared is the only kind.
 */
package com.zentanor.app.ui.screens.history

sealed interface HistoryEvent {
    data object Cleared : HistoryEvent
}
