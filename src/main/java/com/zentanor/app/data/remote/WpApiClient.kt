/*
 * Talks to a JSON HTTP server for a team workspace. It covers the signed-in user, players,
 * avatars, team keys and recovery codes. Each public method is a suspend function that switches to
 * Dispatchers.IO, makes one call through request, and maps the response text onto a result type.
 * Missing fields become empty strings, false, zero or 0L. request opens and closes its own
 * connection per call and reports non-2xx statuses and transport failures as ApiException. The
 * client keeps no state besides baseUrl.
 */
package com.zentanor.app.data.remote

import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRole
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Минимальный клиент к серверу приложения — только то, что нужно приложению. */
class WpApiClient(private val baseUrl: String = System.getProperty(SERVER_URL_PROPERTY) ?: BASE_URL) {

    /**
     * The default constructor argument reads SERVER_URL_PROPERTY when each client is created,
     * falling back to BASE_URL only when the property is unset.
     */
    companion object {
        const val BASE_URL = "https://teamserver.example"
        /** JVM system property that overrides [BASE_URL], e.g. -Dzentanor.server.url=http://127.0.0.1:8080 */
        const val SERVER_URL_PROPERTY = "zentanor.server.url"
    }

    /** Данные пользователя и рабочей области по ключу. */
    suspend fun fetchMe(apiKey: String): RemoteUser = withContext(Dispatchers.IO) {
        val json = JSONObject(request("GET", "/api/auth/me", apiKey))
        // getJSONObject throws JSONException when "user" is absent; that exception comes from
        // outside request and is not turned into ApiException.
        val user = json.getJSONObject("user")
        // Without a workspace, workspaceId is empty, isLegacy is false and expiresAt is 0.
        val workspace = json.optJSONObject("workspace")
        RemoteUser(
            id = user.optString("id"),
            username = user.optString("username"),
            role = user.optString("role"),
            workspaceId = workspace?.optString("id").orEmpty(),
            isLegacy = workspace?.optBoolean("isLegacy") ?: false,
            expiresAt = parseIsoMillis(workspace?.optString("expiresAt").orEmpty()),
            keyRole = user.optString("keyRole").ifBlank { "owner" },
            canManage = user.optBoolean("canManage", true)
        )
    }

    /** Создаёт рабочую область и возвращает её ключ. */
    suspend fun createWorkspace(): CreatedWorkspace = withContext(Dispatchers.IO) {
        // The body is an empty object, so request sends "{}" with a JSON content type, and with a
        // null key it adds no x-api-key header.
        val json = JSONObject(request("POST", "/api/workspaces", null, JSONObject()))
        val key = json.optString("key")
        if (key.isBlank()) throw ApiException("Сервер не выдал ключ")
        CreatedWorkspace(key = key, workspaceId = json.optString("workspaceId"))
    }

    suspend fun fetchPlayers(apiKey: String): List<RemotePlayer> = withContext(Dispatchers.IO) {
        val text = request("GET", "/api/players", apiKey)
        // The response must be a top-level array; any other shape makes JSONArray throw.
        val array = JSONArray(text)
        buildList {
            for (i in 0 until array.length()) add(parsePlayer(array.getJSONObject(i)))
        }
    }

    suspend fun createPlayer(apiKey: String, player: Player): RemotePlayer = withContext(Dispatchers.IO) {
        val response = request("POST", "/api/players", apiKey, playerBody(player))
        parsePlayer(JSONObject(response))
    }

    suspend fun updatePlayer(apiKey: String, remoteId: String, player: Player): RemotePlayer =
        withContext(Dispatchers.IO) {
            // remoteId is inserted into the path as is, without encoding.
            val response = request("PUT", "/api/players/$remoteId", apiKey, playerBody(player))
            parsePlayer(JSONObject(response))
        }

    suspend fun deletePlayer(apiKey: String, remoteId: String) = withContext(Dispatchers.IO) {
        request("DELETE", "/api/players/$remoteId", apiKey)
        // Returning Unit discards the response text, so callers get no value from a successful
        // delete.
        Unit
    }

    /** Загружает фото профиля; возвращает URL на сервере. */
    suspend fun uploadAvatar(apiKey: String, dataUrl: String): String = withContext(Dispatchers.IO) {
        val response = request(
            method = "POST",
            path = "/api/players/avatar",
            apiKey = apiKey,
            body = JSONObject().put("image", dataUrl)
        )
        // ifBlank throws instead of returning, so a successful call always yields a non-blank URL.
        JSONObject(response).optString("url").ifBlank {
            throw ApiException("Сервер не вернул ссылку на фото")
        }
    }

    /** Список ключей команды. */
    suspend fun fetchTeamKeys(apiKey: String): TeamKeyList = withContext(Dispatchers.IO) {
        val json = JSONObject(request("GET", "/api/workspaces/keys", apiKey))
        // An absent "keys" array yields an empty list rather than an error.
        val array = json.optJSONArray("keys") ?: JSONArray()
        val keys = buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    TeamKey(
                        id = item.optString("id"),
                        label = item.optString("label"),
                        role = item.optString("role"),
                        createdAt = parseIsoMillis(item.optString("createdAt")),
                        lastUsedAt = parseIsoMillis(item.optString("lastUsedAt")),
                        isCurrent = item.optBoolean("isCurrent")
                    )
                )
            }
        }
        TeamKeyList(currentKeyId = json.optString("currentKeyId"), keys = keys)
    }

    /** Создаёт ключ команды. */
    suspend fun createTeamKey(apiKey: String, label: String?, role: String?): CreatedTeamKey =
        withContext(Dispatchers.IO) {
            // org.json drops a key when it is put with null, so a null label or role is left out
            // of the body rather than sent as JSON null.
            val body = JSONObject().put("label", label).put("role", role)
            val json = JSONObject(request("POST", "/api/workspaces/keys", apiKey, body))
            val key = json.optString("key")
            if (key.isBlank()) throw ApiException("Сервер не выдал ключ")
            CreatedTeamKey(
                id = json.optString("id"),
                key = key,
                label = json.optString("label"),
                role = json.optString("role")
            )
        }

    suspend fun revokeTeamKey(apiKey: String, keyId: String) = withContext(Dispatchers.IO) {
        request("DELETE", "/api/workspaces/keys/$keyId", apiKey)
        Unit
    }

    /** Есть ли уже код восстановления рабочей области. */
    suspend fun hasRecoveryCode(apiKey: String): Boolean = withContext(Dispatchers.IO) {
        JSONObject(request("GET", "/api/recovery", apiKey)).optBoolean("exists")
    }

    /** Создаёт код восстановления. */
    suspend fun createRecoveryCode(apiKey: String): String = withContext(Dispatchers.IO) {
        val json = JSONObject(request("POST", "/api/recovery", apiKey, JSONObject()))
        json.optString("code").ifBlank { throw ApiException("Сервер не выдал код восстановления") }
    }

    /** Вход по коду восстановления — без ключа. */
    suspend fun restoreWithRecoveryCode(code: String): CreatedWorkspace = withContext(Dispatchers.IO) {
        // The code is normalised before sending, so " AbC " is sent as "abc".
        val body = JSONObject().put("code", code.trim().lowercase())
        val json = JSONObject(request("POST", "/api/recovery/restore", null, body))
        val key = json.optString("key")
        if (key.isBlank()) throw ApiException("Код восстановления не подошёл")
        CreatedWorkspace(key = key, workspaceId = json.optString("workspaceId"))
    }

    /**
     * Nullable avatar fields are written as JSONObject.NULL, so the server gets explicit nulls.
     * The in-game id is taken from player.id, and the role is converted through PlayerRole.
     */
    private fun playerBody(player: Player) = JSONObject().apply {
        put("nickname", player.nickname)
        put("inGameId", player.id)
        put("role", PlayerRole.fromStorage(player.role).toServerRole())
        put("theftCount", player.thefts)
        put("avatarEmoji", player.avatarEmoji ?: JSONObject.NULL)
        put("avatarUrl", player.avatarUrl ?: JSONObject.NULL)
    }

    private fun parsePlayer(json: JSONObject) = RemotePlayer(
        id = json.optString("id"),
        nickname = json.optString("nickname"),
        inGameId = json.optString("inGameId"),
        role = json.optString("role"),
        theftCount = json.optInt("theftCount"),
        lastUpdatedAt = parseIsoMillis(json.optString("lastUpdatedAt")),
        avatarEmoji = json.optNullableString("avatarEmoji"),
        avatarUrl = json.optNullableString("avatarUrl")
    )

    /**
     * Absent keys, JSON null and whitespace-only values all map to null; any other value is
     * returned trimmed, so "  x " becomes "x".
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

    private fun request(method: String, path: String, apiKey: String?, body: JSONObject? = null): String {
        // The path is appended to baseUrl by plain concatenation, which relies on every path
        // starting with a slash.
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 25_000
            if (!apiKey.isNullOrBlank()) setRequestProperty("x-api-key", apiKey)
            setRequestProperty("Accept", "application/json")
            // Only calls with a body enable output and a content type, so GET and DELETE send
            // headers alone.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status, within the 15 s
            // connect and 25 s read timeouts set above.
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, for example on an empty error response, and orEmpty then
            // gives "" instead of failing.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // A 404 whose body is {"error":"x"} becomes ApiException("x", 404). A body that is
                // not JSON, or has a blank error, becomes "HTTP 404".
                throw ApiException(extractError(text) ?: "HTTP $code", code)
            }
            return text
        } catch (error: ApiException) {
            // This rethrow keeps the status-coded exception intact; without it the generic catch
            // below would rewrap it and lose the code.
            throw error
        } catch (error: Exception) {
            // Timeouts, DNS errors, malformed URLs and other failures become an ApiException with
            // no status code. It carries the exception message or a fixed fallback text.
            throw ApiException(error.message ?: "Нет соединения с сервером")
        } finally {
            // disconnect runs on success and on every failure path, so no connection outlives the
            // call.
            connection.disconnect()
        }
    }

    /** Достаёт текст ошибки из тела вида {"error": "..."}, если он есть. */
    private fun extractError(text: String): String? = runCatching {
        // runCatching absorbs the parse error for non-JSON bodies, and the method returns null,
        // which makes request fall back to the status text.
        JSONObject(text).optString("error").takeIf { it.isNotBlank() }
    }.getOrNull()

    private fun parseIsoMillis(value: String): Long {
        if (value.isBlank()) return 0L
        // A value with three fractional digits matches the first pattern. A value without
        // fractions fails it and matches the second. The quoted Z means only a literal Z suffix is
        // accepted, so offsets such as +03:00 fail both and yield 0L.
        val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
        val utc = TimeZone.getTimeZone("UTC")
        for (pattern in patterns) {
            val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = utc }
            // The return inside the inline runCatching lambda exits parseIsoMillis directly, while
            // a ParseException is caught so the loop tries the next pattern. A new
            // SimpleDateFormat per attempt avoids sharing that non-thread-safe class across IO
            // threads.
            runCatching { return format.parse(value)?.time ?: 0L }
        }
        return 0L
    }
}
