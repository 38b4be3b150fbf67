/*
 * Function object that forwards each Boolean toggle straight to
 * SettingsViewModel.setAutoUpdateEnabled.
 */
package com.zentanor.app.ui.screens.settings

internal class AutoUpdateEnabledSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoUpdateEnabled(enabled)
    }
}
