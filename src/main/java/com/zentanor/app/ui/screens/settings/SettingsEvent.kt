/*
 * Defines the closed set of outcome messages for the settings screen, each carrying only the
 * values needed to report it. Because the interface is sealed, a `when` over it can be exhaustive
 * without an else branch.
 */
package com.zentanor.app.ui.screens.settings

import com.zentanor.app.data.remote.CreatedTeamKey
import com.zentanor.app.data.update.UpdateInfo

sealed interface SettingsEvent {
    data class KeyCreated(val key: String) : SettingsEvent
    data class RecoveryCodeCreated(val code: String) : SettingsEvent
    /**
     * Reports a restore as three separate counts: entries added, entries updated and entries
     * skipped.
     */
    data class Restored(val added: Int, val updated: Int, val skipped: Int) : SettingsEvent
    data class RestoreFailed(val message: String) : SettingsEvent
    data class Conflicts(val count: Int) : SettingsEvent
    data class Synced(val players: Int, val pushed: Int) : SettingsEvent
    data class Error(val message: String) : SettingsEvent
    /**
     * Carries the whole CreatedTeamKey instead of copying its fields out.
     */
    data class TeamKeyCreated(
        val created: CreatedTeamKey,
    ) : SettingsEvent
    data class TeamKeyRevoked(val label: String) : SettingsEvent
    data class TeamFailed(val message: String) : SettingsEvent
    data class KeyChecked(val isLegacy: Boolean) : SettingsEvent
    data class RecoveryRestored(val key: String, val workspaceId: String) : SettingsEvent
    data class RecoveryFailed(val message: String) : SettingsEvent
    /** A newer release is available. */
    data class UpdateReady(val info: UpdateInfo) : SettingsEvent
    /** The update check found nothing newer. */
    data object UpdateUpToDate : SettingsEvent
    data class UpdateFailed(val message: String) : SettingsEvent
}
