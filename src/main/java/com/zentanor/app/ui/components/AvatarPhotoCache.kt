/*
 * Downloads avatar bitmaps on the IO dispatcher and keeps up to 48 decoded images in memory. load
 * checks the cache first, then resolves relative paths, fetches and decodes the image, and caches
 * only successful results.
 */
package com.zentanor.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AvatarPhotoCache {
    private val cache = LruCache<String, Bitmap>(48)

    suspend fun load(url: String, apiKey: String): Bitmap? = withContext(Dispatchers.IO) {
        // The key is part of the cache key, so "k1|/a.png" and "k2|/a.png" are stored separately.
        val key = "$apiKey|$url"
        cache.get(key)?.let { return@withContext it }
        val bitmap = runCatching {
            // Relative paths are resolved against the API host
            val full = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://api.example$url"
            val target = URL(full)
            val conn = target.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.setRequestProperty("Accept", "image/*")
                // Only https requests to the api.example host carry the key header.
                if (apiKey.isNotBlank() &&
                    target.protocol.equals("https", ignoreCase = true) &&
                    target.host.equals("api.example", ignoreCase = true)
                ) {
                    conn.setRequestProperty("x-api-key", apiKey)
                }
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
        if (bitmap != null) cache.put(key, bitmap)
        bitmap
    }
}
