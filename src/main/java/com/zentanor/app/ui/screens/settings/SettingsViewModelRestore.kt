package com.zentanor.app.ui.screens.settings

import com.zentanor.app.util.BackupManager

/** Parses backup JSON, merges the players into the repository and reports the outcome as an event. */
internal suspend fun SettingsViewModel.runRestoreBackup(json: String) {
    try {
        // Parsing finishes before merge is called, so JSON that fails to parse never reaches the
        // repository.
        val players = BackupManager.parse(json)
        val r = playerRepository.merge(players)
        _events.emit(SettingsEvent.Restored(r.added, r.updated, r.skipped))
    } catch (e: Exception) {
        // An exception with a null message falls back to this fixed text.
        _events.emit(
            SettingsEvent.RestoreFailed(e.message ?: "Не удалось восстановить резервную копию"),
        )
    }
}
