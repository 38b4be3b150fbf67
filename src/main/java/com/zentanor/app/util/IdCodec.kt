package com.zentanor.app.util

import android.net.Uri

/**
 * Id игрока в query-аргументе маршрута редактирования: ?, & и пробелы кодируются,
 * чтобы id пережил путь туда и обратно.
 */
object IdCodec {
    fun encode(id: String): String = Uri.encode(id)

    fun decode(value: String): String = Uri.decode(value)
}
