package com.zentanor.app.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zentanor.app.data.settings.AppSettings

/**
 * Copies the stored [AppSettings.serverApiKey] into the key text-field state.
 */
internal suspend fun syncApiKeyInput(
    settings: State<AppSettings>,
    apiKeyInput: MutableState<String>,
) {
    // This overwrites whatever is typed in the field with the stored key, discarding unsaved
    // edits.
    apiKeyInput.value = settings.value.serverApiKey
}
