/*
 * Draws an animated backdrop made of a vertical base gradient, a faint line grid, four translucent
 * radial blobs that drift together, and a fading mask at the bottom. AuroraBackdrop picks colors
 * from the theme and dark-mode locals and gets one shared phase from rememberAuroraPhase. Each
 * blob's offset is a linear function of that phase, so all blobs move in step. Children of the Box
 * paint in call order, so the grid sits under the blobs and the mask covers both.
 */
package com.zentanor.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zentanor.app.ui.theme.LocalAppTheme
import com.zentanor.app.ui.theme.LocalIsDarkTheme
import com.zentanor.app.ui.theme.primaryColor
import com.zentanor.app.ui.theme.secondaryColor
import com.zentanor.app.ui.theme.tertiaryColor

/**
 * Aurora gradient backdrop.
 *
 * Several radial gradients drift slowly over a low-opacity grid. The blobs are drawn with
 * Brush.radialGradient, with no bitmap assets. Light and dark mode each have their own palette.
 */
@Composable
fun AuroraBackdrop(modifier: Modifier = Modifier) {
    val isDark = LocalIsDarkTheme.current
    val theme = LocalAppTheme.current
    val primary = primaryColor(theme, isDark)
    val secondary = secondaryColor(theme, isDark)
    val tertiary = tertiaryColor(theme, isDark)

    // A single phase drives every blob, so they drift in step. For example, at phase 0.5 the first
    // blob's translationX is -140dp plus 17dp, which gives -123dp.
    val phase = rememberAuroraPhase()
    val base = if (isDark) {
        Brush.verticalGradient(
            listOf(Color(0xFF05070F), Color(0xFF070B16), Color(0xFF04060B)),
        )
    } else {
        Brush.verticalGradient(
            listOf(Color(0xFFEFF3FC), Color(0xFFF8FAFF), Color(0xFFE9EFFA)),
        )
    }

    Box(modifier = modifier.fillMaxSize().background(base)) {
        AuroraGrid(isDark)
        AuroraBlob(
            color = primary,
            size = 460.dp,
            alpha = if (isDark) 0.55f else 0.28f,
            modifier = Modifier
                .align(Alignment.TopStart)
                .graphicsLayer {
                    // As phase runs from 0 to 1, this blob slides from (-140dp, -150dp) to
                    // (-106dp, -106dp). It starts partly off the top-left corner and drifts
                    // inward.
                    translationX = (-140f).dp.toPx() + 34.dp.toPx() * phase
                    translationY = (-150f).dp.toPx() + 44.dp.toPx() * phase
                },
        )
        AuroraBlob(
            color = secondary,
            size = 400.dp,
            alpha = if (isDark) 0.34f else 0.22f,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .graphicsLayer {
                    // The minus sign makes this blob move left while the first moves right: x goes
                    // from 110dp to 68dp as phase goes from 0 to 1.
                    translationX = 110.dp.toPx() - 42.dp.toPx() * phase
                    translationY = 30.dp.toPx() + 26.dp.toPx() * phase
                },
        )
        AuroraBlob(
            color = tertiary,
            size = 420.dp,
            alpha = if (isDark) 0.26f else 0.16f,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .graphicsLayer {
                    translationX = 70.dp.toPx() - 28.dp.toPx() * phase
                    // Both terms shrink as phase grows, so this blob rises from 140dp to 100dp
                    // below its bottom-end anchor.
                    translationY = 140.dp.toPx() - 40.dp.toPx() * phase
                },
        )
        AuroraBlob(
            color = primary,
            size = 300.dp,
            alpha = if (isDark) 0.12f else 0.14f,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .graphicsLayer {
                    // This blob moves from (-90dp, 120dp) to (-68dp, 90dp), so it stays partly off
                    // the left edge.
                    translationX = (-90f).dp.toPx() + 22.dp.toPx() * phase
                    translationY = 120.dp.toPx() - 30.dp.toPx() * phase
                },
        )
        // Bottom gradient mask.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0.55f to Color.Transparent,
                    1.0f to if (isDark) Color(0xB304060B) else Color(0x66EFF3FC),
                ),
            ),
        )
    }
}

// 24 s per pass, reversing, giving every blob the same 0..1 phase.
@Composable
private fun rememberAuroraPhase(): Float {
    val transition = rememberInfiniteTransition(label = "aurora")
    // In Reverse mode the value runs 0 to 1 over 24 s and then 1 back to 0. A full cycle takes 48
    // s, and the motion never jumps.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 24_000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "auroraPhase",
    )
    return phase
}

@Composable
private fun AuroraBlob(
    color: Color,
    size: Dp,
    alpha: Float,
    modifier: Modifier = Modifier,
) {
    // With no center or radius given, the gradient is centered in the box and reaches its edge.
    // The alpha falls from the given value to 45% of it midway, then to zero. For example, 0.55
    // falls to about 0.25 midway.
    Box(
        modifier = modifier
            .size(size)
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        color.copy(alpha = alpha),
                        color.copy(alpha = alpha * 0.45f),
                        Color.Transparent,
                    ),
                ),
            ),
    )
}

@Composable
private fun AuroraGrid(isDark: Boolean) {
    val lineColor = if (isDark) {
        Color(0xFF94A3B8).copy(alpha = 0.05f)
    } else {
        Color(0xFF64748B).copy(alpha = 0.06f)
    }
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Lines are placed at 0, step, 2·step and so on, up to and including the far edge when it
        // lands exactly. For example, an 800 px width with an 80 px step gives 11 vertical lines.
        val step = 40.dp.toPx()
        var x = 0f
        while (x <= size.width) {
            // strokeWidth is in pixels, not dp, so the grid stays one pixel thin at any density.
            drawLine(lineColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
            x += step
        }
        var y = 0f
        while (y <= size.height) {
            drawLine(lineColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            y += step
        }
    }
}
