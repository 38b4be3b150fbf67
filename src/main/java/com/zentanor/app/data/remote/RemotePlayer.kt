package com.zentanor.app.data.remote

/** A remote player (parsed from the server's JSON)
 *
 *  Fields:
 *    - inGameId / role: editable profile
 *    - theftCount: total thefts
 *    - lastUpdatedAt: server epoch ms
 *    - avatarEmoji / avatarUrl: nullable
 */
data class RemotePlayer(
    val id: String,
    val nickname: String,
    val inGameId: String,
    val role: String,
    val theftCount: Int,
    val lastUpdatedAt: Long,
    val avatarEmoji: String? = null,
    val avatarUrl: String? = null
)
