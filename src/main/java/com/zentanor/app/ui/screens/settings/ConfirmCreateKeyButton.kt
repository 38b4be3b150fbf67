/*
 * Renders the confirm button for key creation: a tap lowers the confirmCreateKey flag, then asks
 * the view model to create the key.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zentanor.app.R

@Composable
internal fun ConfirmCreateKeyButton(viewModel: SettingsViewModel, confirmCreateKey: MutableState<Boolean>) {
    // Clearing the flag first keeps it false even if createKey throws.
    TextButton(
        onClick = {
            confirmCreateKey.value = false
            viewModel.createKey()
        }
    ) {
        Text(stringResource(R.string.settings_sync_create))
    }
}
