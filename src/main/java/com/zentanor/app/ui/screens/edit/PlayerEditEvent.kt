package com.zentanor.app.ui.screens.edit

/**
 * One-shot events emitted by the edit screen.
 */
sealed interface PlayerEditEvent {
    data object Saved : PlayerEditEvent
    data object AvatarUploaded : PlayerEditEvent
    /**
     * Carries no text, unlike SyncFailed and AvatarUploadFailed, which each pass a message string
     * along.
     */
    data object SaveFailed : PlayerEditEvent
    data class SyncFailed(val message: String) : PlayerEditEvent
    /** Avatar upload needs a server that isn't available. */
    data object AvatarServerRequired : PlayerEditEvent
    data class AvatarUploadFailed(val message: String) : PlayerEditEvent
    data object NotFound : PlayerEditEvent
    data object Deleted : PlayerEditEvent
    data object DeleteFailed : PlayerEditEvent
}
