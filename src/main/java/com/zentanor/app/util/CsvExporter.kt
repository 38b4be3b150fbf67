package com.zentanor.app.util

import android.content.Context
import com.zentanor.app.R
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.ui.util.getLabelRes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Экспорт игроков в CSV: файл пишется в cacheDir/exports/ и отдаётся через FileProvider
 * в системный выбор приложения.
 */
object CsvExporter {

    private const val FILE_NAME = "players.csv"

    /** Returns false when the file can't be written or no chooser can be started. */
    fun share(context: Context, players: List<Player>): Boolean =
        shareFile(context, FILE_NAME, buildCsv(context, players), "text/csv", R.string.export_subject, R.string.export_chooser)

    private fun buildCsv(context: Context, players: List<Player>): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val header = listOf(
            R.string.csv_header_id,
            R.string.csv_header_nickname,
            R.string.csv_header_role,
            R.string.csv_header_thefts,
            R.string.csv_header_updated,
        ).map { context.getString(it) }
        val rows = players.map { player ->
            listOf(
                player.id,
                player.nickname,
                context.getString(PlayerRole.fromStorage(player.role).getLabelRes()),
                player.thefts.toString(),
                dateFormat.format(Date(player.lastUpdated)),
            )
        }
        return (listOf(header) + rows).joinToString(separator = "\n", postfix = "\n") { row ->
            row.joinToString(",") { escape(it) }
        }
    }

    // Поля с запятой, кавычкой или переносом строки берутся в кавычки, кавычки удваиваются.
    private fun escape(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else {
            value
        }
}
