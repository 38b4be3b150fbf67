package com.zentanor.app.data.remote

import com.zentanor.app.data.Player

/**
 * Sync conflict: the local and server versions differ, and the user decides.
 */
data class SyncConflict(
    /** The local player entity */
    val local: Player,
    /** The server's current version */
    val server: RemotePlayer
) {
    /** For display: the local nickname, or the server's when that is blank */
    val nickname: String get() = local.nickname.ifBlank { server.nickname }
}
