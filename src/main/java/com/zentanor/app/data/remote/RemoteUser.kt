package com.zentanor.app.data.remote

/**
 * 远端用户（轻量 DTO）。
 *
 * 字段说明：
 *   - expiresAt：到期时间 epoch ms，默认 0。
 *   - keyRole：通行码角色，默认 owner。
 *   - canManage：是否有管理权限，默认 true。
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
