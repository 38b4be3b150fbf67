package com.zentanor.app.ui.screens.edit

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.material3.SnackbarHostState
import com.zentanor.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked image and hands it to [PlayerEditViewModel.uploadAvatar] as a data URL
 * ("data:<mime>;base64,..."). A file that can't be read shows avatar_read_failed instead.
 */
internal suspend fun uploadPlayerAvatar(
    context: Context,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    viewModel: PlayerEditViewModel,
) {
    val dataUrl = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            resolver.openInputStream(uri)?.use { it.readBytes() }?.let { bytes ->
                val mime = resolver.getType(uri) ?: "image/jpeg"
                "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            null
        }
    }
    if (dataUrl == null) {
        snackbarHostState.showSnackbar(context.getString(R.string.avatar_read_failed))
    } else {
        viewModel.uploadAvatar(dataUrl)
    }
}
