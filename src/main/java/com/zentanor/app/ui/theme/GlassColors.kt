package com.zentanor.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Цвета стеклянной поверхности. */
data class GlassColors(
    val top: Color,
    val bottom: Color,
    val borderStart: Color,
    val borderEnd: Color,
    val sheen: Color,
    val field: Color,
    val scrim: Color,
)
