/*
 * Picks button content from screen state. Each label reads one busy flag of SyncUiState or
 * TeamUiState and draws the shared spinner in place of its text while that flag is set, so the
 * button shows progress until the flag is cleared. Passing State rather than a plain value moves
 * the .value read into each label. CreateTeamKeyLabel is the one label with no busy state: it is a
 * fixed row with an add icon and text.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zentanor.app.R
import com.zentanor.app.data.remote.TeamKey
import com.zentanor.app.ui.theme.AuroraMint

// Подписи кнопок настроек: пока идёт запрос, вместо текста крутится маленький индикатор.

@Composable
private fun ButtonSpinner() {
    // Every busy label below uses this one fixed 16 dp spinner with a 2 dp stroke, so they all
    // look the same.
    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
}

@Composable
internal fun SaveKeyButtonText(syncState: State<SyncUiState>) {
    if (syncState.value.keyBusy) ButtonSpinner() else Text(stringResource(R.string.settings_sync_save))
}

@Composable
internal fun SyncNowButtonText(syncState: State<SyncUiState>) {
    if (syncState.value.syncBusy) ButtonSpinner() else Text(stringResource(R.string.settings_sync_now))
}

@Composable
internal fun RevokeKeyLabel(key: TeamKey, state: TeamUiState) {
    // Only the row whose key id equals revokingId spins, so a revoke in progress marks just that
    // key. When revokingId matches no key, every row shows its text.
    if (state.revokingId == key.id) ButtonSpinner() else Text(stringResource(R.string.settings_team_revoke))
}

@Composable
internal fun CreateTeamKeyButtonText(teamState: State<TeamUiState>) {
    if (teamState.value.creating) ButtonSpinner() else Text(stringResource(R.string.settings_team_create))
}

@Composable
internal fun CreateTeamKeyLabel() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // contentDescription is null, so accessibility services announce only the text beside the
        // icon.
        Icon(Icons.Rounded.Add, contentDescription = null, tint = AuroraMint, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.settings_team_add), style = MaterialTheme.typography.bodySmall)
    }
}
