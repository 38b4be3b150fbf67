package com.zentanor.app.data.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.zentanor.app.BuildConfig
import com.zentanor.app.data.remote.ApiException
import com.zentanor.app.data.remote.WpApiClient
import com.zentanor.app.data.settings.SettingsRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the team server for the latest release and downloads its APK. The server is the one the
 * API client talks to: the "zentanor.server.url" system property, else the address in the code.
 */
class UpdateRepository(context: Context) {

    private val settingsRepository = SettingsRepository(context)

    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    /** The update the app should offer in its dialog; null once it was shown and consumed. */
    private val _availableUpdate = MutableStateFlow<UpdateInfo?>(null)
    val availableUpdate: StateFlow<UpdateInfo?> = _availableUpdate.asStateFlow()

    /** Last release the server reported, kept after consumeUpdate for ZentaNorApp.launchUpdate. */
    @Volatile
    internal var latestRelease: UpdateInfo? = null
        private set

    /**
     * Returns the server's release when its version is above this build's, and also offers it
     * through availableUpdate. Unless force is set, the version the user dismissed is not offered.
     * A failed request sets Failed and is thrown on to the caller.
     */
    suspend fun checkForUpdate(force: Boolean): UpdateInfo? {
        _status.value = UpdateStatus.Checking
        val release = try {
            fetchLatestRelease()
        } catch (e: Exception) {
            _status.value = UpdateStatus.Failed(e.message ?: "Не удалось проверить обновления")
            throw e
        }
        latestRelease = release
        if (release == null || release.versionCode <= BuildConfig.VERSION_CODE) {
            _status.value = UpdateStatus.UpToDate
            return null
        }
        if (!force && release.versionCode == settingsRepository.settings.first().dismissedUpdateVersion) {
            // Newer, but the user asked not to be offered this version again.
            _status.value = UpdateStatus.Idle
            return null
        }
        _status.value = UpdateStatus.Available(release)
        _availableUpdate.value = release
        return release
    }

    /** The dialog has handled the offered update. */
    fun consumeUpdate() {
        _availableUpdate.value = null
    }

    /**
     * Hands the APK to the DownloadManager and waits until it is no longer pending or running.
     * The system shows the download's notification; a failed download sets Failed.
     */
    suspend fun download(context: Context, info: UpdateInfo) {
        val fileName = "zentanor-${info.versionName}.apk"
        _status.value = UpdateStatus.Downloading(fileName)
        val failed = "Не удалось скачать обновление"
        try {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(info.apkUrl))
                .setTitle(fileName)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
            val id = manager.enqueue(request)
            var state = downloadState(manager, id)
            while (state == DownloadManager.STATUS_PENDING || state == DownloadManager.STATUS_RUNNING ||
                state == DownloadManager.STATUS_PAUSED
            ) {
                delay(500)
                state = downloadState(manager, id)
            }
            _status.value = if (state == DownloadManager.STATUS_FAILED) {
                UpdateStatus.Failed(failed)
            } else {
                UpdateStatus.Idle
            }
        } catch (e: Exception) {
            _status.value = UpdateStatus.Failed(e.message ?: failed)
        }
    }

    private fun downloadState(manager: DownloadManager, id: Long): Int? =
        manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            } else {
                null
            }
        }

    /** GET /api/app/release: the latest release, or null when the server has none (404). */
    private suspend fun fetchLatestRelease(): UpdateInfo? = withContext(Dispatchers.IO) {
        val baseUrl = System.getProperty(WpApiClient.SERVER_URL_PROPERTY) ?: WpApiClient.BASE_URL
        val connection = (URL("$baseUrl/api/app/release").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 25_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return@withContext null
            if (code !in 200..299) throw ApiException("HTTP $code", code)
            val json = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.optString("versionName"),
                pageUrl = json.optString("pageUrl"),
                apkUrl = json.optString("apkUrl"),
            )
        } finally {
            connection.disconnect()
        }
    }
}
