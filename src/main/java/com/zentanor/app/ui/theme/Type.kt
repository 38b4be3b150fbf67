/*
 * Defines the app's Material 3 type scale. Every slot set here is built by one helper with the
 * system sans-serif family, so the styles differ only in weight, size, line height and letter
 * spacing. Headlines are bold with negative spacing, and labels get the widest spacing.
 */
package com.zentanor.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Size and line height are whole sp, and spacing is fractional sp with a default of 0. For
 * example, headlineLarge passes Bold, 30, 36, -0.4, which gives 30.sp text on 36.sp lines with
 * letters drawn 0.4 sp closer together.
 */
private fun style(weight: FontWeight, size: Int, lineHeight: Int, letterSpacing: Double = 0.0) = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = letterSpacing.sp,
)

/** Шрифтовая шкала приложения: системный sans-serif, заголовки плотнее и жирнее. */
val ZentaNorTypography = Typography(
    headlineLarge = style(FontWeight.Bold, 30, 36, -0.4),
    headlineMedium = style(FontWeight.Bold, 26, 32, -0.3),
    headlineSmall = style(FontWeight.SemiBold, 22, 28),
    titleLarge = style(FontWeight.SemiBold, 20, 26),
    titleMedium = style(FontWeight.SemiBold, 16, 22, 0.1),
    titleSmall = style(FontWeight.Medium, 14, 20, 0.1),
    bodyLarge = style(FontWeight.Normal, 16, 24),
    bodyMedium = style(FontWeight.Normal, 14, 20),
    bodySmall = style(FontWeight.Normal, 12, 16),
    labelLarge = style(FontWeight.SemiBold, 14, 20, 0.1),
    labelMedium = style(FontWeight.Medium, 12, 16, 0.4),
    labelSmall = style(FontWeight.Medium, 11, 16, 0.5),
)
