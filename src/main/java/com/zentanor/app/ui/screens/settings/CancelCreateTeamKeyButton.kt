/*
 * Renders a text button labelled with the shared cancel string; tapping it sets the caller-owned
 * showCreateTeamKey flag to false to hide creation.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun CancelCreateTeamKeyButton(showCreateTeamKey: MutableState<Boolean>) {
    TextButton(
        onClick = { showCreateTeamKey.value = false },
    ) { Text(stringResource(com.zentanor.app.R.string.action_cancel)) }
}
