package com.zentanor.app.util

import android.content.Context
import com.zentanor.app.R
import com.zentanor.app.data.Player
import org.json.JSONArray
import org.json.JSONObject

/**
 * Резервная копия игроков в JSON: [share] пишет файл в cacheDir/exports/ и отдаёт его через
 * FileProvider в системный выбор приложения, [parse] читает такой файл обратно.
 */
object BackupManager {

    private const val FILE_NAME = "zentanor-backup.json"
    private const val FORMAT_VERSION = 1

    /** Returns false when the file can't be written or no chooser can be started. */
    fun share(context: Context, players: List<Player>): Boolean =
        shareFile(context, FILE_NAME, toJson(players), "application/json", R.string.backup_subject, R.string.backup_chooser)

    /** Читает файл, записанный [share]. Бросает исключение, если это не такая копия. */
    fun parse(json: String): List<Player> {
        val players = JSONObject(json).getJSONArray("players")
        return (0 until players.length()).map { i ->
            val o = players.getJSONObject(i)
            Player(
                id = o.getString("id"),
                nickname = o.getString("nickname"),
                role = o.getString("role"),
                thefts = o.getInt("thefts"),
                lastUpdated = o.getLong("lastUpdated"),
                remoteId = o.optStringOrNull("remoteId"),
                avatarEmoji = o.optStringOrNull("avatarEmoji"),
                avatarUrl = o.optStringOrNull("avatarUrl"),
            )
        }
    }

    private fun toJson(players: List<Player>): String {
        val array = JSONArray()
        players.forEach { p ->
            array.put(
                JSONObject()
                    .put("id", p.id)
                    .put("nickname", p.nickname)
                    .put("role", p.role)
                    .put("thefts", p.thefts)
                    .put("lastUpdated", p.lastUpdated)
                    .put("remoteId", p.remoteId ?: JSONObject.NULL)
                    .put("avatarEmoji", p.avatarEmoji ?: JSONObject.NULL)
                    .put("avatarUrl", p.avatarUrl ?: JSONObject.NULL),
            )
        }
        return JSONObject()
            .put("version", FORMAT_VERSION)
            .put("exportedAt", System.currentTimeMillis())
            .put("players", array)
            .toString(2)
    }

    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else getString(name)
}
