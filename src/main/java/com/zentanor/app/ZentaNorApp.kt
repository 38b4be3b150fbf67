package com.zentanor.app

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.work.Configuration
import com.zentanor.app.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The Application: builds the container, keeps the reminder worker scheduled and, with auto-update
 * on, checks for a newer release at start. WorkManager is initialised on demand from
 * workManagerConfiguration (no startup provider is declared).
 */
class ZentaNorApp : Application(), Configuration.Provider {

    lateinit var container: AppContainer

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.workScheduler.schedule()
        // Start-up check: a found update reaches the dialog through availableUpdate; a failure
        // is only shown by a manual check in Settings.
        appScope.launch {
            if (container.settingsRepository.settings.first().autoUpdateEnabled) {
                runCatching { container.updateRepository.checkForUpdate(force = false) }
            }
        }
    }

    /** Opens the page of the release with this version code. */
    fun launchUpdate(versionCode: Int) {
        val release = container.updateRepository.latestRelease
            ?.takeIf { it.versionCode == versionCode && it.pageUrl.isNotBlank() } ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(release.pageUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No browser: nothing to open the page with.
        }
    }
}
