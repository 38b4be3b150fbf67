/*
 * Renders a cancel button that resets the shared pending language choice to null, leaving the
 * current language and AppLanguage untouched.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zentanor.app.R

@Composable
internal fun CancelLanguageButton(pendingLanguage: MutableState<LanguageOption?>) {
    TextButton(onClick = { pendingLanguage.value = null }) {
        Text(stringResource(R.string.action_cancel))
    }
}
