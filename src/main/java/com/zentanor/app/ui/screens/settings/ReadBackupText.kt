package com.zentanor.app.ui.screens.settings

import android.content.Context
import android.net.Uri

// Any failure while opening or reading yields null.
internal fun readBackupText(context: Context, uri: Uri): String? {
    return runCatching {
        // A provider that returns no stream yields null, the same as a read failure.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrNull()
}
