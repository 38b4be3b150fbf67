package com.zentanor.app.util

import android.util.Base64

/**
 * Id игрока в query-аргументе маршрута редактирования: URL-safe Base64 без паддинга, который
 * собственное декодирование Navigation оставляет как есть, так что любой id (?, &, %, пробелы)
 * переживает путь туда и обратно.
 */
object IdCodec {
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    fun encode(id: String): String = Base64.encodeToString(id.toByteArray(), FLAGS)

    fun decode(value: String): String = String(Base64.decode(value, FLAGS))
}
