/*
 * Draws a square avatar tile with a rounded, clipped shape, a fading gradient fill and a thin
 * tinted border, then fills it with the best content available. A coroutine fetches the photo
 * through AvatarPhotoCache whenever the URL or the server API key changes. Two state values drive
 * the choice between photo, progress spinner and text fallback.
 */
package com.zentanor.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zentanor.app.ui.theme.AuroraViolet
import com.zentanor.app.ui.theme.LocalServerApiKey

/**
 * The text colour defaults to the background colour, so text and spinner match the tile's tint
 * unless a caller overrides it.
 */
@Composable
fun PlayerAvatar(
    nickname: String,
    initials: String?,
    avatarUrl: String?,
    modifier: Modifier = Modifier,
    size: Dp = 50.dp,
    cornerRadius: Dp = 16.dp,
    backgroundColor: Color = AuroraViolet,
    textColor: Color = backgroundColor,
    borderAlpha: Float = 0.45f,
    gradientAlpha: Float = 0.42f,
) {
    val apiKey = LocalServerApiKey.current
    // Both states are keyed on the same values as the effect, so a new URL or key starts from "no
    // photo, not loading" before the effect runs.
    var photo by remember(avatarUrl, apiKey) { mutableStateOf<ImageBitmap?>(null) }
    var loading by remember(avatarUrl, apiKey) { mutableStateOf(false) }

    LaunchedEffect(avatarUrl, apiKey) {
        // Clears any earlier bitmap so a stale photo is not kept after the URL changes or becomes
        // blank.
        photo = null
        if (avatarUrl.isNullOrBlank()) {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        // A null result from the cache leaves the photo null, so the tile falls back to initials
        // or the nickname letter once loading ends.
        photo = AvatarPhotoCache.load(avatarUrl, apiKey)?.asImageBitmap()
        loading = false
    }

    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        backgroundColor.copy(alpha = gradientAlpha),
                        backgroundColor.copy(alpha = 0.12f),
                    ),
                ),
            )
            .border(1.dp, backgroundColor.copy(alpha = borderAlpha), shape),
        contentAlignment = Alignment.Center,
    ) {
        // Copies the delegated state into a local so the null check smart-casts to a non-null
        // bitmap.
        val pic = photo
        // The branches run in priority order: photo, then spinner, then initials, then the first
        // letter of the trimmed nickname in upper case, or "?" when the nickname is blank.
        when {
            pic != null -> Image(
                bitmap = pic,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(size * 0.4f),
                strokeWidth = 2.dp,
                color = textColor,
            )
            !initials.isNullOrBlank() -> {
                // Example: a 50dp avatar at density 2 is 100px, times 0.46 gives 46px, which is
                // 23sp at font scale 1.
                val density = LocalDensity.current
                // Font size scales with the avatar size
                Text(
                    text = initials,
                    color = textColor,
                    fontSize = density.run { (size.toPx() * 0.46f).toSp() },
                    maxLines = 1,
                )
            }
            else -> Text(
                text = nickname.trim().firstOrNull()?.uppercase() ?: "?",
                color = textColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
