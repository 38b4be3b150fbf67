/*
 * Renders a text button that sends the current label and role values to viewModel.createTeamKey,
 * with CreateTeamKeyButtonText showing the team state.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun ConfirmCreateTeamKeyButton(
    viewModel: SettingsViewModel,
    teamKeyLabel: MutableState<String>,
    teamKeyRole: MutableState<String>,
    teamState: State<TeamUiState>,
) {
    // The values are read only at click time, and the button stays disabled while teamState
    // reports creating as true.
    TextButton(
        onClick = {
            viewModel.createTeamKey(
                teamKeyLabel.value,
                teamKeyRole.value,
            )
        },
        enabled = !teamState.value.creating,
    ) {
        CreateTeamKeyButtonText(teamState)
    }
}
