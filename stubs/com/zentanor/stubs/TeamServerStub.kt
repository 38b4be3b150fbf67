// Stand-in for the app's team server, which can't be had here. It keeps everything in memory and
// does the real work for every endpoint WpApiClient calls (workspaces and keys, players, avatars,
// team keys, recovery codes) plus the release endpoint of the update check. Binds 127.0.0.1 only.
// Standalone: mvn -o -q test-compile exec:java -Dexec.mainClass=com.zentanor.stubs.TeamServerStubKt
//             -Dexec.classpathScope=test -Dexec.arguments=8080
// (exec.arguments, not exec.args: the build's own exec:exec step would take exec.args as its arguments.)
package com.zentanor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class TeamServerStub {

    private class Workspace(val id: String, val expiresAt: Long) {
        val players = LinkedHashMap<String, JSONObject>()
        var recoveryCode: String? = null
    }

    private class Key(
        val id: String,
        val secret: String,
        val label: String,
        val role: String,
        val workspace: Workspace,
        val createdAt: Long = System.currentTimeMillis(),
    ) {
        var lastUsedAt = 0L
    }

    private class Avatar(val contentType: String, val bytes: ByteArray)

    private class Release(val versionCode: Int, val versionName: String)

    private class HttpError(val status: Int, message: String) : Exception(message)

    private val lock = Any()
    private val random = SecureRandom()
    private val keys = LinkedHashMap<String, Key>() // by secret
    private val avatars = HashMap<String, Avatar>()
    private var release: Release? = null
    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("stub not started")}"

    /** Starts on 127.0.0.1; port 0 picks a free one. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "team-server-stub").apply { isDaemon = true } }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The release GET /api/app/release answers; none set means 404. */
    fun setRelease(versionCode: Int, versionName: String) {
        synchronized(lock) { release = Release(versionCode, versionName) }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod
            val path = exchange.requestURI.path.trimEnd('/')
            if (method == "GET" && path.startsWith("/avatars/")) {
                val avatar = synchronized(lock) { avatars[path.removePrefix("/avatars/")] }
                    ?: throw HttpError(404, "Фото не найдено")
                send(exchange, 200, avatar.contentType, avatar.bytes)
                return
            }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            val apiKey = exchange.requestHeaders.getFirst("x-api-key")
            val answer = synchronized(lock) { route(method, path, apiKey, json) }
            sendJson(exchange, answer.first, answer.second.toString())
        } catch (e: HttpError) {
            sendJson(exchange, e.status, JSONObject().put("error", e.message).toString())
        } catch (e: Exception) {
            sendJson(exchange, 400, JSONObject().put("error", e.message ?: "Bad request").toString())
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, apiKey: String?, body: JSONObject): Pair<Int, Any> {
        val parts = path.split('/').filter { it.isNotEmpty() }
        return when {
            method == "POST" && path == "/api/workspaces" -> {
                val workspace = Workspace(newId("ws"), System.currentTimeMillis() + YEAR_MS)
                val owner = addKey(workspace, "Owner", "owner")
                201 to JSONObject().put("key", owner.secret).put("workspaceId", workspace.id)
            }
            method == "POST" && path == "/api/recovery/restore" -> {
                val code = body.optString("code").trim().lowercase()
                val workspace = keys.values.map { it.workspace }
                    .firstOrNull { code.isNotEmpty() && it.recoveryCode == code }
                    ?: throw HttpError(404, "Код восстановления не подошёл")
                // A code is used once: the restored device gets a new owner key.
                workspace.recoveryCode = null
                val key = addKey(workspace, "Recovery", "owner")
                200 to JSONObject().put("key", key.secret).put("workspaceId", workspace.id)
            }
            method == "GET" && path == "/api/app/release" -> {
                val r = release ?: throw HttpError(404, "Нет опубликованного релиза")
                200 to JSONObject()
                    .put("versionCode", r.versionCode)
                    .put("versionName", r.versionName)
                    .put("pageUrl", "$baseUrl/releases/${r.versionName}")
                    .put("apkUrl", "$baseUrl/releases/${r.versionName}/app.apk")
            }
            parts.firstOrNull() == "api" -> authorised(method, parts.drop(1), auth(apiKey), body)
            else -> throw HttpError(404, "Not found: $method $path")
        }
    }

    private fun authorised(method: String, parts: List<String>, key: Key, body: JSONObject): Pair<Int, Any> {
        val ws = key.workspace
        return when {
            method == "GET" && parts == listOf("auth", "me") -> 200 to JSONObject()
                .put(
                    "user",
                    JSONObject()
                        .put("id", key.id)
                        .put("username", key.label)
                        .put("role", USER_ROLES.getValue(key.role))
                        .put("keyRole", key.role)
                        .put("canManage", key.role == "owner"),
                )
                .put(
                    "workspace",
                    JSONObject().put("id", ws.id).put("isLegacy", false).put("expiresAt", iso(ws.expiresAt)),
                )

            method == "GET" && parts == listOf("players") -> 200 to JSONArray(ws.players.values.toList())
            method == "POST" && parts == listOf("players") -> {
                requireEdit(key)
                val player = JSONObject().put("id", newId("p"))
                ws.players[player.getString("id")] = stamp(player, body)
                201 to player
            }
            method == "POST" && parts == listOf("players", "avatar") -> {
                requireEdit(key)
                val match = DATA_URL.matchEntire(body.optString("image").trim())
                    ?: throw HttpError(400, "Ожидается data URL картинки")
                val type = match.groupValues[1]
                val name = newId("a") + "." + type.substringAfter('/').substringBefore('+')
                avatars[name] = Avatar(type, Base64.getMimeDecoder().decode(match.groupValues[2]))
                201 to JSONObject().put("url", "$baseUrl/avatars/$name")
            }
            parts.size == 2 && parts[0] == "players" && (method == "PUT" || method == "DELETE") -> {
                requireEdit(key)
                val player = ws.players[parts[1]] ?: throw HttpError(404, "Игрок не найден")
                if (method == "PUT") {
                    200 to stamp(player, body)
                } else {
                    ws.players.remove(parts[1])
                    200 to JSONObject().put("ok", true)
                }
            }

            parts.firstOrNull() == "workspaces" && parts.getOrNull(1) == "keys" -> {
                if (key.role != "owner") throw HttpError(403, "Ключами управляет только владелец")
                teamKeys(method, parts.drop(2), key, body)
            }

            method == "GET" && parts == listOf("recovery") -> 200 to JSONObject().put("exists", ws.recoveryCode != null)
            method == "POST" && parts == listOf("recovery") -> {
                if (key.role != "owner") throw HttpError(403, "Код восстановления создаёт только владелец")
                val code = List(3) { hex(2) }.joinToString("-")
                ws.recoveryCode = code
                201 to JSONObject().put("code", code)
            }
            else -> throw HttpError(404, "Not found: $method /api/${parts.joinToString("/")}")
        }
    }

    private fun teamKeys(method: String, rest: List<String>, key: Key, body: JSONObject): Pair<Int, Any> = when {
        method == "GET" && rest.isEmpty() -> {
            val list = keys.values.filter { it.workspace === key.workspace }.map {
                JSONObject()
                    .put("id", it.id)
                    .put("label", it.label)
                    .put("role", it.role)
                    .put("createdAt", iso(it.createdAt))
                    .put("lastUsedAt", if (it.lastUsedAt > 0) iso(it.lastUsedAt) else JSONObject.NULL)
                    .put("isCurrent", it === key)
            }
            200 to JSONObject().put("currentKeyId", key.id).put("keys", JSONArray(list))
        }
        method == "POST" && rest.isEmpty() -> {
            val role = body.optString("role").ifBlank { "editor" }
            if (role !in USER_ROLES) throw HttpError(400, "Неизвестная роль: $role")
            val created = addKey(key.workspace, body.optString("label").trim(), role)
            201 to JSONObject()
                .put("id", created.id)
                .put("key", created.secret)
                .put("label", created.label)
                .put("role", created.role)
        }
        method == "DELETE" && rest.size == 1 -> {
            val target = keys.values.firstOrNull { it.id == rest[0] && it.workspace === key.workspace }
                ?: throw HttpError(404, "Ключ не найден")
            if (target === key) throw HttpError(400, "Нельзя отозвать текущий ключ")
            keys.remove(target.secret)
            200 to JSONObject().put("ok", true)
        }
        else -> throw HttpError(404, "Not found")
    }

    private fun auth(apiKey: String?): Key {
        val key = apiKey?.let { keys[it.trim()] } ?: throw HttpError(401, "Неизвестный ключ")
        key.lastUsedAt = System.currentTimeMillis()
        return key
    }

    private fun requireEdit(key: Key) {
        if (key.role == "viewer") throw HttpError(403, "Ключ только для просмотра")
    }

    /** Copies the player fields the client sends and stamps the server's lastUpdatedAt. */
    private fun stamp(player: JSONObject, body: JSONObject): JSONObject {
        for (field in listOf("nickname", "inGameId", "role", "theftCount", "avatarEmoji", "avatarUrl")) {
            if (body.has(field)) player.put(field, body.get(field))
        }
        return player.put("lastUpdatedAt", iso(System.currentTimeMillis()))
    }

    private fun addKey(workspace: Workspace, label: String, role: String): Key =
        Key(newId("k"), "zk_" + hex(16), label, role, workspace).also { keys[it.secret] = it }

    private fun newId(prefix: String) = prefix + "_" + hex(6)

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun iso(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))

    private fun sendJson(exchange: HttpExchange, status: Int, text: String) =
        send(exchange, status, "application/json; charset=utf-8", text.toByteArray(Charsets.UTF_8))

    private fun send(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val YEAR_MS = 365L * 24 * 60 * 60 * 1000
        val DATA_URL = Regex("data:(image/[\\w.+-]+);base64,(.+)", RegexOption.DOT_MATCHES_ALL)

        /** User role per key role: PlayerSyncManager lets HEAD and DEPUTY edit, not PLAYER. */
        val USER_ROLES = mapOf("owner" to "HEAD", "editor" to "DEPUTY", "viewer" to "PLAYER")
    }
}

fun main(args: Array<String>) {
    val stub = TeamServerStub()
    val port = stub.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Team server stub on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
