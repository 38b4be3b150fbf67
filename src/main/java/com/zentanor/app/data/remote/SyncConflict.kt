package com.zentanor.app.data.remote

import com.zentanor.app.data.Player

/**
 * 同步冲突：本地版本与服务器版本不一致，需要用户裁决。
 */
data class SyncConflict(
    /** 本地的玩家实体 */
    val local: Player,
    /** 服务器返回的当前版本 */
    val server: RemotePlayer
) {
    /** 展示用：优先用本地的昵称，为空时回退到 server */
    val nickname: String get() = local.nickname.ifBlank { server.nickname }
}
