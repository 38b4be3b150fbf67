/*
 * Builds the app's shared dependencies once for each container instance. The single database
 * handle feeds both Room-backed repositories, and the player repository together with the API
 * client feeds the sync manager. Properties initialize from top to bottom, so database must come
 * before the repositories and apiClient before syncManager.
 */
package com.zentanor.app.di

import android.content.Context

import com.zentanor.app.data.AppDatabase
import com.zentanor.app.data.PlayerRepository
import com.zentanor.app.data.TheftLogRepository
import com.zentanor.app.data.remote.PlayerSyncManager
import com.zentanor.app.data.remote.WpApiClient
import com.zentanor.app.data.settings.SettingsRepository
import com.zentanor.app.data.update.UpdateRepository
import com.zentanor.app.work.WorkScheduler

/**
 * Hand-rolled dependency container.
 */
class AppContainer(context: Context) {

    private val database = AppDatabase.get(context)

    val playerRepository: PlayerRepository = PlayerRepository(database.playerDao())
    val theftLogRepository: TheftLogRepository = TheftLogRepository(database.theftEventDao())
    val settingsRepository: SettingsRepository = SettingsRepository(context)
    val workScheduler: WorkScheduler = WorkScheduler(context)

    val apiClient: WpApiClient = WpApiClient()
    /**
     * Gets the same playerRepository instance that the ViewModels receive, so synced players and
     * screen reads go through one repository.
     */
    val syncManager: PlayerSyncManager = PlayerSyncManager(playerRepository, apiClient)

    val updateRepository: UpdateRepository = UpdateRepository(context)
}
