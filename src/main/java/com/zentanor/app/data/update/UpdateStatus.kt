package com.zentanor.app.data.update

/** UI-facing state of the "is there a new release" check. */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data object UpToDate : UpdateStatus
    /**
     * Only this state carries the release details needed to offer the update.
     */
    data class Available(val info: UpdateInfo) : UpdateStatus
    data class Downloading(val fileName: String) : UpdateStatus
    data class Failed(val message: String) : UpdateStatus
}
