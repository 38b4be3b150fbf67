package com.zentanor.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import java.io.File

private const val AUTHORITY = "com.zentanor.app.fileprovider"
private const val EXPORT_DIR = "exports"

/**
 * Пишет [text] в cacheDir/exports/[fileName] и отдаёт файл через FileProvider в системный выбор
 * приложения. Returns false when the file can't be written or no chooser can be started.
 */
internal fun shareFile(
    context: Context,
    fileName: String,
    text: String,
    mimeType: String,
    @StringRes subject: Int,
    @StringRes chooserTitle: Int,
): Boolean = try {
    val dir = File(context.cacheDir, EXPORT_DIR).apply { mkdirs() }
    val file = File(dir, fileName)
    file.writeText(text, Charsets.UTF_8)
    val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, context.getString(subject))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, context.getString(chooserTitle)).apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(chooser)
    true
} catch (e: Exception) {
    false
}
