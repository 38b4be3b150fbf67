/*
 * Draws one emoji cell of a lazy list. The constructor holds picker state that every cell shares,
 * and invoke is called once per index with the item scope. Selection comes from string equality,
 * and a click hands that cell's string to onEmoji.
 */
package com.zentanor.app.ui.screens.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentanor.app.ui.theme.GlassColors

/**
 * One emoji cell of the avatar icon picker. Renders the emoji at the given index in [items],
 * highlights it when it is the current [avatarEmoji], and calls [onEmoji] on click unless an
 * upload is running.
 */
internal class AvatarEmojiItem(
    private val items: List<String>,
    private val avatarEmoji: String,
    private val accent: Color,
    private val glass: GlassColors,
    private val uploading: Boolean,
    private val onEmoji: (String) -> Unit,
) {
    /**
     * The index must lie within items, or List.get throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        scope.apply {
            val em = items[index]
            // If items holds the same string twice, every copy highlights; if avatarEmoji matches
            // no entry, no cell does.
            val selected = em == avatarEmoji
            // Clip comes before background and clickable, so the fill and the press ripple keep
            // the 12dp corners. While uploading, the cell still draws but ignores taps.
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) accent.copy(alpha = 0.26f) else glass.field)
                        .border(
                            1.dp,
                            if (selected) accent else glass.borderStart,
                            RoundedCornerShape(12.dp),
                        ).clickable(enabled = !uploading) { onEmoji(em) },
                contentAlignment = Alignment.Center,
            ) {
                Text(em, fontSize = 20.sp)
            }
        }
    }
}
