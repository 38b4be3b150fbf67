/*
 * Renders the design section of settings: a header with a palette orb, then one selectable row per
 * AppTheme entry showing a gradient preview, name, description and radio indicator. The selected
 * state is read from the settings State on each composition, so the highlight moves only when
 * settings reports a different appTheme. Tapping a row calls viewModel.setAppTheme. Colors come
 * from primaryColor, secondaryColor and tertiaryColor for each theme and the caller's isDark flag.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zentanor.app.R
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.data.settings.AppTheme
import com.zentanor.app.ui.components.IconOrb
import com.zentanor.app.ui.theme.primaryColor
import com.zentanor.app.ui.theme.secondaryColor
import com.zentanor.app.ui.theme.tertiaryColor


/**
 * Extension on ColumnScope so the header and rows stack in the caller's Column; SettingsThemeItem
 * calls it inside a GlassCard. isDark is a parameter rather than read here, so the caller decides
 * which palette variant every color lookup uses.
 */
@Composable
internal fun ColumnScope.SettingsGlassContent(
    isDark: Boolean,
    settings: State<AppSettings>,
    viewModel: SettingsViewModel,
) {
    // The header tint follows the stored theme, so the orb changes color once a new theme is
    // saved.
    val currentTheme = settings.value.appTheme

    // Section header
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconOrb(
            icon = Icons.Outlined.Palette,
            tint = primaryColor(currentTheme, isDark),
        )
        Spacer(modifier = Modifier.width(14.dp))
        Text(
            text = stringResource(R.string.settings_design_title),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    Spacer(modifier = Modifier.height(14.dp))

    // Theme options
    AppTheme.entries.forEach { theme ->
        val isSelected = settings.value.appTheme == theme
        // Each row looks up its own theme's colors, not the current one, so the preview shows what
        // picking that theme would give.
        val primary = primaryColor(theme, isDark)
        val secondary = secondaryColor(theme, isDark)
        val tertiary = tertiaryColor(theme, isDark)

        // Modifier order matters here. The outer vertical padding stays outside the tinted,
        // clickable area. Clip comes before background and selectable, so both the 15% tint and
        // the ripple follow the rounded corners. The inner padding sits inside the touch target.
        // selectable with Role.RadioButton makes the whole row one accessible radio option.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    color = if (isSelected) primary.copy(alpha = 0.15f) else Color.Transparent,
                )
                .selectable(
                    selected = isSelected,
                    role = Role.RadioButton,
                    onClick = { viewModel.setAppTheme(theme) },
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color preview circle
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(
                        brush =
                            Brush.linearGradient(
                                colors = listOf(primary, secondary, tertiary),
                            ),
                    )
                    .border(
                        width = 2.dp,
                        color =
                            if (isSelected) {
                                // Selected rows ring the preview in their own primary color; the
                                // others get a faint outline at 30% alpha.
                                primary
                            } else {
                                MaterialTheme.colorScheme.outline
                                    .copy(alpha = 0.3f)
                            },
                        shape = CircleShape,
                    ),
            )

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) lets the text column take the remaining width, which pushes the radio
            // button to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = theme.displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
                // The when has no else branch, so it must cover every AppTheme entry. Adding a
                // theme won't compile until a description string is mapped here.
                Text(
                    text =
                        stringResource(
                            when (theme) {
                                AppTheme.AURORA -> R.string.settings_design_aurora
                                AppTheme.OCEAN -> R.string.settings_design_ocean
                                AppTheme.MIDNIGHT -> R.string.settings_design_midnight
                                AppTheme.FOREST -> R.string.settings_design_forest
                                AppTheme.SUNSET -> R.string.settings_design_sunset
                            },
                        ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // onClick is null because the row's selectable handles taps. The button is only a
            // visual indicator and adds no second click target.
            RadioButton(
                selected = isSelected,
                onClick = null,
                colors =
                    RadioButtonDefaults.colors(
                        selectedColor = primary,
                        unselectedColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
                    ),
            )
        }
    }
}
