package com.zentanor.app.data.remote

/** 远端玩家（服务器 JSON 解析结果）
 *
 *  字段：
 *    - inGameId / role：可变档案
 *    - theftCount：累计偷取次数
 *    - lastUpdatedAt：服务端 epoch ms
 *    - avatarEmoji / avatarUrl：可空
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
