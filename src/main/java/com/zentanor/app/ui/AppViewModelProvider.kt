/*
 * Supplies one ViewModel factory that builds each screen's ViewModel from the shared AppContainer.
 * Each initializer is keyed by the class its lambda returns. When a screen asks for a ViewModel,
 * the factory runs the matching lambda with the CreationExtras, and app() uses those extras to
 * reach the container. The container holds each repository and the sync manager as a single
 * property, so every ViewModel shares the same instances.
 */
package com.zentanor.app.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.zentanor.app.ZentaNorApp
import com.zentanor.app.ui.screens.dashboard.DashboardViewModel
import com.zentanor.app.ui.screens.edit.PlayerEditViewModel
import com.zentanor.app.ui.screens.history.HistoryViewModel
import com.zentanor.app.ui.screens.players.PlayersViewModel
import com.zentanor.app.ui.screens.settings.SettingsViewModel

/**
 * Central place to construct ViewModels with their dependencies pulled from
 * the application's [AppContainer].
 */
object AppViewModelProvider {
    /**
     * If a ViewModel class has no initializer here, asking the factory for it throws instead of
     * falling back to reflection.
     */
    val Factory: ViewModelProvider.Factory = viewModelFactory {
        initializer {
            DashboardViewModel(
                repository = app().container.playerRepository,
                theftLogRepository = app().container.theftLogRepository,
                settingsRepository = app().container.settingsRepository,
            )
        }
        initializer {
            HistoryViewModel(theftLogRepository = app().container.theftLogRepository)
        }
        initializer {
            PlayersViewModel(
                repository = app().container.playerRepository,
                settingsRepository = app().container.settingsRepository,
                syncManager = app().container.syncManager,
                theftLogRepository = app().container.theftLogRepository,
            )
        }
        // Only this ViewModel gets a SavedStateHandle. createSavedStateHandle needs the extras to
        // carry a SavedStateRegistryOwner and a ViewModelStoreOwner, which activities, fragments
        // and navigation back stack entries provide, and it throws without them.
        initializer {
            PlayerEditViewModel(
                repository = app().container.playerRepository,
                settingsRepository = app().container.settingsRepository,
                syncManager = app().container.syncManager,
                theftLogRepository = app().container.theftLogRepository,
                savedStateHandle = this.createSavedStateHandle(),
            )
        }
        // In this factory, only SettingsViewModel receives updateRepository, so the update check
        // is driven from the settings screen's state.
        initializer {
            SettingsViewModel(
                settingsRepository = app().container.settingsRepository,
                playerRepository = app().container.playerRepository,
                syncManager = app().container.syncManager,
                updateRepository = app().container.updateRepository,
            )
        }
    }

    /**
     * Requires the Application in the CreationExtras to be a ZentaNorApp. A missing or different
     * Application makes this cast throw.
     */
    private fun CreationExtras.app(): ZentaNorApp =
        this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ZentaNorApp
}
