package com.zentanor.app.data.remote

/**
 * The user behind a key, as the server reports it (a light DTO).
 *
 * Fields:
 *   - expiresAt: expiry time in epoch ms, 0 by default.
 *   - keyRole: the key's role, owner by default.
 *   - canManage: whether the key may manage the team, true by default.
 */
data class RemoteUser(
    val id: String,
    val username: String,
    val role: String,
    val workspaceId: String = "",
    val isLegacy: Boolean = false,
    val expiresAt: Long = 0L,
    val keyRole: String = "owner",
    val canManage: Boolean = true,
)
