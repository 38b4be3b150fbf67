package com.zentanor.app.data

import kotlinx.coroutines.flow.Flow

/**
 * Thin facade over [TheftEventDao] for recording and querying theft events.
 */
class TheftLogRepository(private val dao: TheftEventDao) {

    val recent: Flow<List<TheftEvent>> = dao.observeRecent(RECENT_LIMIT)
    val all: Flow<List<TheftEvent>> = dao.observeAll()
    fun since(since: Long): Flow<List<TheftEvent>> = dao.observeSince(since)

    /**
     * Records a theft change for [player]; a zero [delta] is ignored.
     * Source is a free-form marker (quick +/-, edit dialog, import, undo).
     */
    suspend fun record(player: Player, delta: Int, source: String = TheftEvent.SOURCE_QUICK) {
        // A zero change writes no event and skips the trim.
        if (delta == 0) return
        // theftsAfter is read from player, so the caller must pass the player already holding the
        // updated count.
        dao.insert(
            TheftEvent(
                playerId = player.id,
                nickname = player.nickname,
                delta = delta,
                theftsAfter = player.thefts,
                timestamp = System.currentTimeMillis(),
                source = source
            )
        )
        // Cap the log so it never grows unbounded.
        dao.trim(MAX_EVENTS)
    }

    suspend fun deleteForPlayer(playerId: String) = dao.deleteForPlayer(playerId)

    suspend fun clearAll() = dao.clearAll()

    /**
     * Rewrites past events too, so the history shows only the current nickname.
     */
    suspend fun renamePlayer(playerId: String, nickname: String) =
        dao.updateNickname(playerId, nickname)

    companion object {
        const val RECENT_LIMIT = 20
        // Must stay at least RECENT_LIMIT, or the recent feed would show fewer events than it asks
        // for.
        private const val MAX_EVENTS = 500
    }
}
