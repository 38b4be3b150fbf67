/*
 * Draws a role as a one-line pill label: the role's text comes from string resources, and one role
 * color tints the text, a faint fill and a stronger outline.
 */
package com.zentanor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.ui.util.getLabelRes
import com.zentanor.app.ui.util.uiColor

@Composable
fun RoleBadge(role: PlayerRole, modifier: Modifier = Modifier) {
    // The one color is used at three strengths: full for the text, 38% alpha for the border and
    // 16% alpha for the fill, so each badge stays in its role's hue.
    val color = role.uiColor()
    // Clip comes before background so the fill is cut to the circle shape, and padding comes last
    // so the space sits inside the border, between outline and text.
    Text(
        text = stringResource(role.getLabelRes()),
        modifier = modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.38f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
