package com.zentanor.app.data.remote

/** Result of a sync run. */
data class SyncOutcome(
    val username: String,
    val role: String,
    val canEdit: Boolean,
    val playerCount: Int,
    val pushed: Int,
    val conflicts: List<SyncConflict> = emptyList(),
    val workspaceId: String = "",
    val workspaceChanged: Boolean = false,
    val workspaceIsLegacy: Boolean = false,
    val workspaceExpiresAt: Long = 0L,
)
