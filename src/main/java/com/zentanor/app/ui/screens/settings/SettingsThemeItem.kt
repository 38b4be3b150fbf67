/*
 * Wraps the design settings in a GlassCard accented with the stored theme's primary color, then
 * draws SettingsGlassContent inside it.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.ui.components.GlassCard
import com.zentanor.app.ui.theme.LocalIsDarkTheme
import com.zentanor.app.ui.theme.primaryColor

// === Design / App theme ===
@Composable
internal fun LazyItemScope.SettingsThemeItem(
    settings: State<AppSettings>,
    viewModel: SettingsViewModel,
) {
    val currentTheme = settings.value.appTheme
    // This is read once here and passed down, so the card accent and every row preview use the
    // same dark-mode value.
    val isDark = LocalIsDarkTheme.current
    GlassCard(
        accent = primaryColor(currentTheme, isDark),
    ) {
        SettingsGlassContent(isDark, settings, viewModel)
    }
}
