/*
 * Tap handler clears the pending language choice, applies the option's tag through AppLanguage,
 * then stores that tag as the current language.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zentanor.app.R
import com.zentanor.app.util.AppLanguage

@Composable
internal fun ApplyLanguageButton(
    option: LanguageOption,
    pendingLanguage: MutableState<LanguageOption?>,
    currentLanguage: MutableState<String>
) {
    // currentLanguage changes only after AppLanguage.apply returns, so an exception there leaves
    // the old tag in place.
    TextButton(
        onClick = {
            pendingLanguage.value = null
            AppLanguage.apply(option.tag)
            currentLanguage.value = option.tag
        }
    ) {
        Text(stringResource(R.string.language_apply))
    }
}
