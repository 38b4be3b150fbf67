package com.zentanor.app.ui.screens.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zentanor.app.data.remote.CreatedTeamKey

/**
 * Suspends until viewModel.events completes, so it needs its own coroutine. One
 * SettingsEventHandler receives every event and writes its results into the states passed here.
 */
internal suspend fun collectSettingsEvents(
    viewModel: SettingsViewModel,
    context: Context,
    snackbarHostState: SnackbarHostState,
    keyStatus: MutableState<String>,
    apiKeyInput: MutableState<String>,
    createdKey: MutableState<String>,
    createdTeamKey: MutableState<CreatedTeamKey?>,
    showCreateTeamKey: MutableState<Boolean>,
    teamKeyLabel: MutableState<String>,
    recoveryCode: MutableState<String>
) {
    viewModel.events.collect(
        SettingsEventHandler(
            context = context,
            snackbarHostState = snackbarHostState,
            keyStatus = keyStatus,
            apiKeyInput = apiKeyInput,
            createdKey = createdKey,
            createdTeamKey = createdTeamKey,
            showCreateTeamKey = showCreateTeamKey,
            teamKeyLabel = teamKeyLabel,
            recoveryCode = recoveryCode
        )
    )
}
