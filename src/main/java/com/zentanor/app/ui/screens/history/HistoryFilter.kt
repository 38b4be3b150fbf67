/*
 * The three filter choices for history entries: all, added or removed.
 */
package com.zentanor.app.ui.screens.history

enum class HistoryFilter { ALL, ADDED, REMOVED }
