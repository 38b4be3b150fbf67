package com.zentanor.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.zentanor.app.data.settings.AppTheme
import com.zentanor.app.data.settings.ThemeMode

/**
 * The arguments are positional and follow the order of the GlassColors built in ZentaNorTheme,
 * where the third to fifth are these same fixed values.
 */
val DarkGlassColors = GlassColors(
    Color(0xE0101A2E),
    Color(0xB8080D1A),
    Color(0x40FFFFFF),
    Color(0x0DFFFFFF),
    Color(0x1FFFFFFF),
    Color(0xCC0C1424),
    Color(0x66040A14),
)

val LightGlassColors = GlassColors(
    Color(0xF2FFFFFF),
    Color(0xD9E9EFFB),
    Color(0xB3FFFFFF),
    Color(0x33A9B6CE),
    Color(0x66FFFFFF),
    Color(0xE6FFFFFF),
    Color(0x14040A14),
)

/**
 * When a static local's value changes, the whole subtree under its provider recomposes, not just
 * its readers. DarkGlassColors applies only when no ZentaNorTheme is above.
 */
val LocalGlassColors = staticCompositionLocalOf { DarkGlassColors }

/** Whether the active theme is the dark one. */
val LocalIsDarkTheme = staticCompositionLocalOf { true }

/** The active colour theme, available to the components. */
val LocalAppTheme = staticCompositionLocalOf { AppTheme.AURORA }

/** The server's API key, provided to the composition tree; empty by default. */
val LocalServerApiKey = staticCompositionLocalOf { "" }

/** The aurora identity's default dark scheme. */
private val DarkColorScheme = darkColorScheme(
    primary = AuroraViolet,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF2A1B54),
    onPrimaryContainer = Color(0xFFE7DEFF),
    secondary = AuroraCyan,
    onSecondary = Color(0xFF03252E),
    secondaryContainer = Color(0xFF0B3644),
    onSecondaryContainer = Color(0xFFC9F6FF),
    tertiary = AuroraPink,
    onTertiary = Color(0xFF3A0E24),
    tertiaryContainer = Color(0xFF45142C),
    onTertiaryContainer = Color(0xFFFFD9E8),
    background = DarkBackground,
    onBackground = DarkOnBackground,
    surface = DarkSurface,
    onSurface = DarkOnBackground,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkOnSurfaceVariant,
    error = Color(0xFFFF8A9C),
    onError = Color(0xFF2B0810),
    errorContainer = Color(0xFF4A1B26),
    onErrorContainer = Color(0xFFFFD9DF),
    outline = DarkOutline,
    outlineVariant = Color(0xFF1B2438),
)

/** The default light scheme. */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF6D28D9),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9DDFF),
    onPrimaryContainer = Color(0xFF26094F),
    secondary = Color(0xFF0E7490),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCDEFF8),
    onSecondaryContainer = Color(0xFF052A34),
    tertiary = Color(0xFFBE185D),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFDCE9),
    onTertiaryContainer = Color(0xFF3D0A20),
    background = LightBackground,
    onBackground = LightOnBackground,
    surface = LightSurface,
    onSurface = LightOnBackground,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightOnSurfaceVariant,
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    outline = LightOutline,
    outlineVariant = Color(0xFFDCE3F0),
)

private val ZentaNorShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/**
 * Root of the theme system: picks dark or light from the settings and publishes the glass
 * tokens through [LocalGlassColors].
 */
@Composable
fun ZentaNorTheme(
    mode: ThemeMode = ThemeMode.DARK,
    theme: AppTheme = AppTheme.AURORA,
    content: @Composable () -> Unit,
) {
    // Only SYSTEM consults the device setting; DARK and LIGHT ignore it.
    val darkTheme = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    // Accent colours for the theme and mode.
    val primary = primaryColor(theme, darkTheme)
    val secondary = secondaryColor(theme, darkTheme)
    val tertiary = tertiaryColor(theme, darkTheme)

    // Containers derived from the accent: mixed with the surface in dark, with white in light.
    // Text on them is white (dark) or black (light) with a little of the accent.
    val containerMixDark: (Color) -> Color = remember { { color: Color -> lerp(DarkSurface, color, 0.32f) } }
    // remember takes no keys because these lambdas capture only constants, so reusing them after a
    // theme or mode change gives the same results.
    val onContainerMixDark: (Color) -> Color = remember { { color: Color -> lerp(Color.White, color, 0.08f) } }
    val containerMixLight: (Color) -> Color = remember { { color: Color -> lerp(Color.White, color, 0.16f) } }
    val onContainerMixLight: (Color) -> Color = remember { { color: Color -> lerp(Color.Black, color, 0.32f) } }

    // lerp moves from the first color toward the second by the given fraction. Dark containers sit
    // 32% of the way from DarkSurface to the accent, and their text sits 8% of the way from white.
    // Light containers sit 16% from white, and their text sits 32% from black.
    val colorScheme = if (darkTheme) {
        // Only the accent-related slots change here. onSecondary and onTertiary keep
        // DarkColorScheme's values, while the light branch sets them to white.
        DarkColorScheme.copy(
            primary = primary,
            onPrimary = Color.White,
            primaryContainer = containerMixDark(primary),
            onPrimaryContainer = onContainerMixDark(primary),
            secondary = secondary,
            secondaryContainer = containerMixDark(secondary),
            onSecondaryContainer = onContainerMixDark(secondary),
            tertiary = tertiary,
            tertiaryContainer = containerMixDark(tertiary),
            onTertiaryContainer = onContainerMixDark(tertiary),
        )
    } else {
        LightColorScheme.copy(
            primary = primary,
            onPrimary = Color.White,
            primaryContainer = containerMixLight(primary),
            onPrimaryContainer = onContainerMixLight(primary),
            secondary = secondary,
            onSecondary = Color.White,
            secondaryContainer = containerMixLight(secondary),
            onSecondaryContainer = onContainerMixLight(secondary),
            tertiary = tertiary,
            onTertiary = Color.White,
            tertiaryContainer = containerMixLight(tertiary),
            onTertiaryContainer = onContainerMixLight(tertiary),
        )
    }

    val view = LocalView.current
    // Edit-mode previews are skipped before any window is touched.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar icons follow darkTheme
        // each time it flips, including under SYSTEM. If the view's context is not an Activity,
        // the window is left untouched.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                val controller = WindowCompat.getInsetsController(window, view)
                // Dark system icons in the light theme, light ones in the dark.
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // The glass's top, bottom, field and scrim follow the theme; border and highlights are fixed.
    val glassColors = GlassColors(
        glassTopColor(theme, darkTheme),
        glassBottomColor(theme, darkTheme),
        Color(0x40FFFFFF),
        Color(0x0DFFFFFF),
        Color(0x1FFFFFFF),
        glassFieldColor(theme, darkTheme),
        glassScrimColor(theme, darkTheme),
    )

    // These locals wrap MaterialTheme, so content can read them and the Material scheme together.
    CompositionLocalProvider(
        LocalIsDarkTheme provides darkTheme,
        LocalGlassColors provides glassColors,
        LocalAppTheme provides theme,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = ZentaNorTypography,
            shapes = ZentaNorShapes,
            content = content,
        )
    }
}
