/*
 * Renders a cancel button that only sets the shared confirmCreateKey flag back to false and
 * creates no key; the caller owns that state.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zentanor.app.R

@Composable
internal fun CancelCreateKeyButton(confirmCreateKey: MutableState<Boolean>) {
    TextButton(onClick = { confirmCreateKey.value = false }) {
        Text(stringResource(R.string.action_cancel))
    }
}
