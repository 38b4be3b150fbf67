/*
 * Fills a row-scoped button body with a progress or camera glyph, a gap and a label. Both inputs
 * are constructor values, so a new instance is needed whenever the upload state or the photo URL
 * changes.
 */
package com.zentanor.app.ui.screens.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zentanor.app.R

/**
 * Content of the avatar photo button. Renders a spinner while [uploading], otherwise a camera
 * icon, followed by the upload or replace label depending on whether a photo already exists.
 */
internal class AvatarUploadContent(
    private val uploading: Boolean,
    private val avatarUrl: String?,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        scope.apply {
            // The 16dp spinner is 2dp narrower than the 18dp icon, so the label shifts slightly
            // when uploading toggles.
            if (uploading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    Icons.Outlined.PhotoCamera,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
            // A fixed 8dp gap separates the glyph from the label in both states.
            Spacer(Modifier.width(8.dp))
            // Only a null avatarUrl selects the upload label; any non-null value selects the
            // replace label.
            Text(
                stringResource(if (avatarUrl == null) R.string.avatar_upload_photo else R.string.avatar_replace_photo),
                )
        }
    }
}
