/*
 * Maps each AppTheme and a dark or light flag to a Compose Color, and defines fixed palettes for
 * backgrounds and player roles. The primary, secondary and tertiary functions give the theme
 * accents, and glowColor is derived from primaryColor. The glass functions give translucent
 * surface tones. The PlayerRole extensions map each role to one of the shared Aurora constants and
 * darken it for light mode.
 */
package com.zentanor.app.ui.theme

import androidx.compose.ui.graphics.Color
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.settings.AppTheme

/**
 * Shared accent constants: several theme branches and the role aliases below point at them, so
 * editing one value changes every place that uses it.
 */
val AuroraViolet = Color(0xFF8B5CF6)
val AuroraVioletSoft = Color(0xFFA78BFA)
val AuroraCyan = Color(0xFF22D3EE)
val AuroraCyanSoft = Color(0xFF67E8F9)
val AuroraPink = Color(0xFFF472B6)
val AuroraMint = Color(0xFF34D399)
val AuroraAmber = Color(0xFFFBBF24)
val AuroraRose = Color(0xFFFB7185)
val AuroraBlue = Color(0xFF60A5FA)

/** Нейтральный серый для второстепенных иконок. */
val AppGray = Color(0xFF94A3B8)

/**
 * These are aliases, not copies of the colors, so each role color follows the Aurora constant it
 * names.
 */
val LeaderRed = AuroraRose
val DeputyOrange = AuroraAmber
val AdminGreen = AuroraMint
val PlayerBlue = AuroraBlue

/**
 * Accent aliases go through the role aliases, so AccentMint ends up as AuroraMint.
 */
val AccentMint = AdminGreen
val AccentBlue = PlayerBlue

/**
 * Every when here and in the sibling functions covers each AppTheme with no else, so adding a
 * theme needs a new branch in all of them before the file will compile.
 */
fun primaryColor(theme: AppTheme, isDark: Boolean): Color = when (theme) {
    AppTheme.AURORA ->
        if (isDark) AuroraViolet else Color(0xFF6D28D9)
    AppTheme.MIDNIGHT ->
        if (isDark) Color(0xFFD946EF) else Color(0xFFA21CAF)
    AppTheme.OCEAN ->
        if (isDark) Color(0xFF06B6D4) else Color(0xFF0891B2)
    AppTheme.SUNSET ->
        if (isDark) Color(0xFFF97316) else Color(0xFFEA580C)
    AppTheme.FOREST ->
        if (isDark) Color(0xFF22C55E) else Color(0xFF16A34A)
}

/**
 * AURORA and MIDNIGHT reuse Aurora constants in dark mode, and all other branches use inline
 * literals.
 */
fun secondaryColor(theme: AppTheme, isDark: Boolean): Color = when (theme) {
    AppTheme.AURORA ->
        if (isDark) AuroraCyan else Color(0xFF0E7490)
    AppTheme.MIDNIGHT ->
        if (isDark) AuroraPink else Color(0xFFBE185D)
    AppTheme.OCEAN ->
        if (isDark) Color(0xFF38BDF8) else Color(0xFF0284C7)
    AppTheme.SUNSET ->
        if (isDark) Color(0xFFFBBF24) else Color(0xFFD97706)
    AppTheme.FOREST ->
        if (isDark) Color(0xFFA3E635) else Color(0xFF65A30D)
}

/**
 * AURORA and SUNSET share AuroraPink as their dark tertiary, so the two themes look the same in
 * that slot.
 */
fun tertiaryColor(theme: AppTheme, isDark: Boolean): Color = when (theme) {
    AppTheme.AURORA ->
        if (isDark) AuroraPink else Color(0xFFBE185D)
    AppTheme.MIDNIGHT ->
        if (isDark) Color(0xFF818CF8) else Color(0xFF6366F1)
    AppTheme.OCEAN ->
        if (isDark) Color(0xFF2DD4BF) else Color(0xFF0F766E)
    AppTheme.SUNSET ->
        if (isDark) AuroraPink else Color(0xFFDB2777)
    AppTheme.FOREST ->
        if (isDark) Color(0xFF84CC16) else Color(0xFF4D7C0F)
}

/** Цвет свечения — основной цвет темы с прозрачностью 0.6. */
fun glowColor(theme: AppTheme, isDark: Boolean): Color = primaryColor(theme, isDark).copy(alpha = 0.6f)

// ──────────────────────── Стеклянные поверхности ────────────────────────

fun glassTopColor(theme: AppTheme, isDark: Boolean): Color = when (theme) {
    // The leading byte of each ARGB literal is alpha, so these surfaces are translucent in both
    // modes.
    AppTheme.AURORA ->
        if (isDark) Color(0xE0101A2E) else Color(0xF2FFFFFF)
    AppTheme.MIDNIGHT ->
        if (isDark) Color(0xE01A1028) else Color(0xF2F5F0FF)
    AppTheme.OCEAN ->
        if (isDark) Color(0xE00C2A34) else Color(0xF2F0F8FF)
    AppTheme.SUNSET ->
        if (isDark) Color(0xE02A1A10) else Color(0xFFFDF6F0)
    AppTheme.FOREST ->
        if (isDark) Color(0xE0102A18) else Color(0xF2F0FFF4)
}

/**
 * Dark bottoms use a lower alpha byte than the matching glassTopColor values, so they are more
 * transparent.
 */
fun glassBottomColor(theme: AppTheme, isDark: Boolean): Color = when (theme) {
    AppTheme.AURORA ->
        if (isDark) Color(0xB8080D1A) else Color(0xD9E9EFFB)
    AppTheme.MIDNIGHT ->
        if (isDark) Color(0xB80E0820) else Color(0xD9D9E0F0)
    AppTheme.OCEAN ->
        if (isDark) Color(0xB8061A28) else Color(0xD9D3E8F5)
    AppTheme.SUNSET ->
        if (isDark) Color(0xB81A0E08) else Color(0xD9D9F0E8)
    AppTheme.FOREST ->
        if (isDark) Color(0xB8081A10) else Color(0xD9D3F0E0)
}

fun glassFieldColor(theme: AppTheme, isDark: Boolean): Color = when (theme) {
    AppTheme.AURORA ->
        if (isDark) Color(0xCC0C1424) else Color(0xE6FFFFFF)
    AppTheme.MIDNIGHT ->
        if (isDark) Color(0xCC141020) else Color(0xE6FFF7FF)
    AppTheme.OCEAN ->
        if (isDark) Color(0xCC0C1E28) else Color(0xE6F2FDFF)
    AppTheme.SUNSET ->
        if (isDark) Color(0xCC1E1410) else Color(0xE6FFF9F2)
    AppTheme.FOREST ->
        if (isDark) Color(0xCC101E14) else Color(0xE6F5FFF7)
}

/**
 * The light scrims for MIDNIGHT, OCEAN, SUNSET and FOREST reuse the RGB of that theme's light
 * primaryColor at low alpha, and AURORA reuses its dark scrim RGB. Change them together.
 */
fun glassScrimColor(theme: AppTheme, isDark: Boolean): Color = when (theme) {
    AppTheme.AURORA ->
        if (isDark) Color(0x66040A14) else Color(0x14040A14)
    AppTheme.MIDNIGHT ->
        if (isDark) Color(0x660A0410) else Color(0x14A21CAF)
    AppTheme.OCEAN ->
        if (isDark) Color(0x66040E18) else Color(0x140891B2)
    AppTheme.SUNSET ->
        if (isDark) Color(0x66140A04) else Color(0x14EA580C)
    AppTheme.FOREST ->
        if (isDark) Color(0x6604140A) else Color(0x1416A34A)
}

// Нейтральные цвета фона и поверхностей.
val DarkBackground = Color(0xFF04060C)
/**
 * These neutrals do not depend on AppTheme, so every theme shares the same background and outline
 * tones.
 */
val DarkBackgroundAlt = Color(0xFF070B14)
val DarkSurface = Color(0xFF0E1526)
val DarkSurfaceVariant = Color(0xFF162034)
val DarkOutline = Color(0xFF26324A)
val DarkOnBackground = Color(0xFFEAF0FB)
val DarkOnSurfaceVariant = Color(0xFF93A1BC)

val LightBackground = Color(0xFFF1F4FB)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFE7ECF6)
val LightOutline = Color(0xFFC9D3E4)
val LightOnBackground = Color(0xFF0B1020)
val LightOnSurfaceVariant = Color(0xFF5A6680)

// ──────────────────────────── Роли ────────────────────────────

val PlayerRole.roleColor: Color
    get() = when (this) {
        // This when is exhaustive over PlayerRole, so it returns a color for every role and has no
        // fallback.
        PlayerRole.LEADER -> LeaderRed
        PlayerRole.DEPUTY -> DeputyOrange
        PlayerRole.ADMIN -> AdminGreen
        PlayerRole.PLAYER -> PlayerBlue
    }

/**
 * Dark mode returns roleColor unchanged. Light mode darkens it for contrast on the pale surfaces.
 */
fun PlayerRole.contrastingColor(isDarkTheme: Boolean): Color {
    return if (isDarkTheme) {
        roleColor
    } else {
        // Each RGB channel is scaled by 0.72 and alpha is forced to 1: a channel of 1.0 becomes
        // 0.72 and 0.5 becomes 0.36. Any transparency in roleColor is dropped.
        Color(
            red = roleColor.red * 0.72f,
            green = roleColor.green * 0.72f,
            blue = roleColor.blue * 0.72f,
            alpha = 1f
        )
    }
}
