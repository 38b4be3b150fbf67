package com.zentanor.app.ui.screens.edit

import com.zentanor.app.R
import com.zentanor.app.data.PlayerRole

/**
 * Form state for the edit/create screen.
 */
data class PlayerEditUiState(
    /** Non-null when editing an existing player (carries their original id). */
    val originalId: String? = null,
    val nickname: String = "",
    val playerId: String = "",
    val role: PlayerRole = PlayerRole.PLAYER,
    val theftsText: String = "0",
    val avatarEmoji: String? = null,
    val avatarUrl: String? = null,
    val nicknameTouched: Boolean = false,
    val idTouched: Boolean = false,
    val theftsTouched: Boolean = false,
    /** True when the entered player ID is already in use. */
    val idTaken: Boolean = false,
    val isCheckingId: Boolean = false,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val notFound: Boolean = false,
) {
    /**
     * A null originalId means the form creates a new player.
     */
    val isEditing: Boolean get() = originalId != null

    /** Inline nickname validation message resource id, or null if valid. */
    val nicknameError: Int?
        get() = when {
            nickname.isBlank() -> R.string.error_nickname_required
            // Length counts UTF-16 code units, so emoji taking two units each reach the 50 limit
            // sooner.
            nickname.length > MAX_NICKNAME_LENGTH -> R.string.error_nickname_too_long
            else -> null
        }

    /** Inline player-ID validation message resource id, or null if valid. */
    val idError: Int?
        get() = when {
            playerId.isBlank() -> R.string.error_id_required
            // Checked after blankness, so an empty ID shows the required message even when idTaken
            // is true.
            idTaken -> R.string.error_id_taken
            else -> null
        }

    /**
     * Null for non-numeric, negative or Int-overflowing text: "-1", "99999999999" and blank input
     * all fail, while "007" becomes 7.
     */
    val thefts: Int? get() = theftsText.toIntOrNull()?.takeIf { it >= 0 }
    val theftsError: Int?
        get() = if (thefts == null) R.string.error_thefts_invalid else null

    /** True only when every field passes validation and an operation isn't in flight. */
    val canSave: Boolean
        get() = !isLoading && !isSaving && !isUploadingAvatar && !isCheckingId &&
            nicknameError == null && idError == null && theftsError == null

    companion object {
        const val MAX_NICKNAME_LENGTH = 50
        // Maximum number of digits accepted in the thefts field.
        const val MAX_THEFTS_DIGITS = 7
    }
}
