package com.zentanor.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.zentanor.app.R
import com.zentanor.app.data.Player
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Резервная копия игроков в JSON: [share] пишет файл в cacheDir/exports/ и отдаёт его через
 * FileProvider в системный выбор приложения, [parse] читает такой файл обратно.
 */
object BackupManager {

    private const val AUTHORITY = "com.zentanor.app.fileprovider"
    private const val EXPORT_DIR = "exports"
    private const val FILE_NAME = "zentanor-backup.json"
    private const val FORMAT_VERSION = 1

    /** Returns false when the file can't be written or no chooser can be started. */
    fun share(context: Context, players: List<Player>): Boolean = try {
        val dir = File(context.cacheDir, EXPORT_DIR).apply { mkdirs() }
        val file = File(dir, FILE_NAME)
        file.writeText(toJson(players), Charsets.UTF_8)
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.backup_subject))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, context.getString(R.string.backup_chooser)).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
        true
    } catch (e: Exception) {
        false
    }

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
