/*
 * Immutable state pairing a TeamKey list with flags, all false by default except canManage;
 * revokingId starts null.
 */
package com.zentanor.app.ui.screens.settings

import com.zentanor.app.data.remote.TeamKey

data class TeamUiState(
    val keys: List<TeamKey> = emptyList(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val loadSucceeded: Boolean = false,
    val creating: Boolean = false,
    val revokingId: String? = null,
    val canManage: Boolean = true,
)
