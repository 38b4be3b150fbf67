/*
 * Immutable UI state with two busy flags, both false by default.
 */
package com.zentanor.app.ui.screens.settings

data class SyncUiState(
    val keyBusy: Boolean = false,
    val syncBusy: Boolean = false,
)
