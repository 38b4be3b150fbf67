/*
 * Composable callable that draws a back-arrow icon button which calls onBack when tapped.
 */
package com.zentanor.app.ui.screens.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zentanor.app.R

internal class HistoryBackIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
            // The auto-mirrored arrow flips for right-to-left layouts, and its content description
            // comes from the common_back string.
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    stringResource(R.string.common_back)
                )
            }
    }
}
