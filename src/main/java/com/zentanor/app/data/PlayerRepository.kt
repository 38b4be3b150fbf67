package com.zentanor.app.data

import kotlinx.coroutines.flow.Flow

/**
 * Локальное хранилище игроков + логика мержа с пришедшим списком.
 *
 * Правило мержа (приоритет по lastUpdated):
 * - Дубликаты по id отбрасываются, игроки с пустым id или ником пропускаются.
 * - Если пришедший игрок по id отсутствует в БД и нет игрока с тем же remoteId — добавляем.
 * - Если есть и пришедший.lastUpdated > локального — заменяем.
 * - Иначе — игнорируем.
 */
class PlayerRepository(private val dao: PlayerDao) {

    val players: Flow<List<Player>> = dao.observeAll()

    suspend fun getAll(): List<Player> = dao.getAll()

    suspend fun get(id: String): Player? = dao.getById(id)

    suspend fun getByRemoteId(remoteId: String): Player? = dao.getByRemoteId(remoteId)

    suspend fun isIdTaken(id: String): Boolean = dao.exists(id)

    suspend fun add(player: Player) = dao.insert(player)

    suspend fun update(player: Player) = dao.update(player)

    suspend fun delete(id: String) = dao.deleteById(id)

    suspend fun deleteByRemoteId(remoteId: String) = dao.deleteByRemoteId(remoteId)

    suspend fun clearRemoteLinks() = dao.clearRemoteIds()

    suspend fun countStale(threshold: Long): Int = dao.countStale(threshold)

    suspend fun getStale(threshold: Long): List<Player> = dao.getStale(threshold)

    suspend fun merge(incoming: List<Player>): MergeResult {
        var added = 0
        var updated = 0
        var skipped = 0
        // Keeps the first entry per id. Later duplicates disappear without being counted as
        // skipped.
        val uniqueIncoming = incoming.distinctBy { it.id }
        for (player in uniqueIncoming) {
            // isBlank also rejects whitespace-only ids and nicknames.
            if (player.id.isBlank() || player.nickname.isBlank()) {
                skipped++
                continue
            }
            val current = dao.getById(player.id)
            when {
                current == null -> {
                    // A new id whose remoteId is already held by another local player is skipped
                    // rather than inserted, so one remote entry never ends up linked to two rows.
                    val remoteMatch = player.remoteId?.let { dao.getByRemoteId(it) }
                    if (remoteMatch != null) {
                        skipped++
                    } else {
                        dao.insert(player)
                        added++
                    }
                }
                // Strictly newer only, so equal timestamps keep the local row. Example: local 100,
                // incoming 100 is skipped; incoming 101 is updated.
                player.lastUpdated > current.lastUpdated -> {
                    // Пришедшие данные свежее — обновляем, сохраняя уже известный remoteId.
                    val remoteId = player.remoteId ?: current.remoteId
                    dao.update(player.copy(remoteId = remoteId))
                    updated++
                }
                else -> skipped++
            }
        }
        return MergeResult(added = added, updated = updated, skipped = skipped)
    }
}
