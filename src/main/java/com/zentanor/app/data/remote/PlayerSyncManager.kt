package com.zentanor.app.data.remote

import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRepository
import com.zentanor.app.data.PlayerRole
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerSyncManager(
    private val repository: PlayerRepository,
    private val api: WpApiClient = WpApiClient(),
) {
    private val _pendingConflicts = MutableStateFlow<List<SyncConflict>>(emptyList())
    val pendingConflicts: StateFlow<List<SyncConflict>> = _pendingConflicts.asStateFlow()

    /** Проверить API-ключ и получить роль, воркспейс и срок ключа. */
    suspend fun validateKey(apiKey: String): RemoteUser = api.fetchMe(apiKey)

    /** Создать новый воркспейс. */
    suspend fun createWorkspace(): CreatedWorkspace = api.createWorkspace()

    /**
     * Полная двунаправленная синхронизация.
     *
     * @param baselineSyncAt время ПРЕДЫДУЩЕЙ успешной синхронизации (до обновления).
     *   Спор (конфликт) возможен только если И локальный, И серверный документ изменился
     *   после этой точки — значит оба устройства редактировали одного игрока с последнего sync.
     *   При baseline = 0 (первое подключение) конфликтов не бывает — действует последняя правка.
     */
    suspend fun sync(
        apiKey: String,
        baselineSyncAt: Long = 0L,
        previousWorkspaceId: String = "",
    ): SyncOutcome {
        val me = api.fetchMe(apiKey)
        val canEdit = me.role in EDIT_ROLES

        // Был другой воркспейс — старые remoteId невалидны, локальная база импортируется
        // как новая под новым воркспейсом.
        val workspaceSwitched =
            me.workspaceId.isNotBlank() && me.workspaceId != previousWorkspaceId
        // Links are cleared before step 1, so every local player counts as unlinked and is
        // stitched to or created in the new workspace. Step 4 then finds no stale links to delete.
        if (workspaceSwitched) repository.clearRemoteLinks()
        // A zero baseline makes isConflict always return false, so after a workspace switch the
        // last edit wins and no conflicts are raised.
        val baseline = if (workspaceSwitched) 0L else baselineSyncAt

        // The map is mutable so players created or updated in steps 1 and 2 are added to it.
        // Without that, step 3 would not import them and step 4 would delete the freshly created
        // local records, because their remoteId would be missing from the keys.
        val remoteIndex = api.fetchPlayers(apiKey).associateBy { it.id }.toMutableMap()
        var pushed = 0
        val conflicts = mutableMapOf<String, SyncConflict>()

        // 1) Локальные игроки без remoteId — создаём на сервере или сшиваем с существующим.
        for (player in repository.getAll().filter { it.remoteId == null }) {
            // Stitching to an existing server record happens even without edit rights. Only
            // creating a record needs them.
            val existing = findRemote(remoteIndex.values, player)
            if (existing != null) {
                repository.update(player.copy(remoteId = existing.id))
            } else if (canEdit) {
                val created = api.createPlayer(apiKey, player)
                // A server stamp of zero or less is treated as missing, and the local stamp is
                // kept instead.
                val createdStamp = if (created.lastUpdatedAt > 0) created.lastUpdatedAt
                else player.lastUpdated
                repository.update(player.copy(remoteId = created.id, lastUpdated = createdStamp))
                remoteIndex[created.id] = created
                pushed++
            }
        }

        // 2) Локальные «привязанные» игроки — обновляем на сервере (или фиксируем конфликт).
        if (canEdit) {
            for (player in repository.getAll()) {
                val remoteId = player.remoteId ?: continue
                val server = remoteIndex[remoteId] ?: continue
                // Локальная запись не новее серверной (с учётом люфта) — пушить нечего.
                if (player.lastUpdated <= server.lastUpdatedAt + PUSH_TOLERANCE_MS) continue
                if (isConflict(player, server, baseline)) {
                    conflicts[remoteId] = SyncConflict(player, server)
                } else {
                    val updated = api.updatePlayer(apiKey, remoteId, player)
                    val updatedStamp = if (updated.lastUpdatedAt > 0) updated.lastUpdatedAt
                    else player.lastUpdated
                    repository.update(player.copy(lastUpdated = updatedStamp))
                    remoteIndex[remoteId] = updated
                    pushed++
                }
            }
        }

        // 3) Серверные записи → локальная база.
        for (server in remoteIndex.values) {
            // The local primary key is the inGameId, or the server id when inGameId is blank.
            val localPk = server.inGameId.ifBlank { server.id }
            val fromServer = toLocal(server, localPk)
            val linked = repository.getByRemoteId(server.id)

            if (linked != null) {
                if (linked.id == localPk) {
                    // Та же сшивка и тот же локальный id: обновляем запись, если нет конфликта.
                    if (isConflict(linked, server, baseline)) {
                        conflicts[server.id] = SyncConflict(linked, server)
                    } else if (linked.lastUpdated <= server.lastUpdatedAt || canEdit) {
                        repository.update(fromServer)
                    }
                } else {
                    // remoteId тот же, а локальный id (inGameId) на сервере сменился — переезжаем
                    // на новый id, чтобы не оставить «осиротевшую» локальную запись.
                    repository.delete(linked.id)
                    // The old record was removed above. The new id may already be held by an
                    // unlinked record, which gets adopted, or by a record linked elsewhere, which
                    // gets replaced.
                    val occupant = repository.get(localPk)
                    when {
                        occupant == null -> repository.add(fromServer)
                        occupant.remoteId == null -> repository.update(
                            occupant.copy(remoteId = server.id),
                        )
                        else -> {
                            repository.delete(occupant.id)
                            repository.add(fromServer)
                        }
                    }
                }
                continue
            }

            val occupant = repository.get(localPk)
            when {
                occupant == null -> repository.add(fromServer)
                occupant.remoteId == null -> repository.update(
                    occupant.copy(remoteId = server.id),
                )
                // Локальная запись уже привязана к ДРУГОМУ серверному id — заменяем её
                // серверной записью.
                else -> {
                    repository.delete(occupant.id)
                    repository.add(fromServer)
                }
            }
        }

        // 4) Убрать локальные «привязанные» записи, чьих серверных записей больше нет.
        for (player in repository.getAll()) {
            val remoteId = player.remoteId ?: continue
            // This runs for every role, so server-side deletions always reach the local base.
            if (remoteId !in remoteIndex.keys) repository.delete(player.id)
        }

        if (conflicts.isNotEmpty()) {
            // distinctBy keeps the first occurrence. An already pending conflict for the same
            // server id therefore stays, and the new one is dropped.
            _pendingConflicts.value =
                (_pendingConflicts.value + conflicts.values).distinctBy { it.server.id }
        }

        // playerCount is counted after all four steps, including additions and deletions.
        return SyncOutcome(
            username = me.username,
            role = me.role,
            canEdit = canEdit,
            playerCount = repository.getAll().size,
            pushed = pushed,
            conflicts = conflicts.values.toList(),
            workspaceId = me.workspaceId,
            workspaceChanged = workspaceSwitched,
            workspaceIsLegacy = me.isLegacy,
            workspaceExpiresAt = me.expiresAt,
        )
    }

    /**
     * Разрешить конфликт. При [keepLocal] локальная версия отправляется на сервер; иначе
     * в локальную базу под тем же id переносится серверный профиль целиком
     * (ник/роль/аватар/кражи/lastUpdated).
     */
    suspend fun resolveConflict(apiKey: String, conflict: SyncConflict, keepLocal: Boolean) {
        if (keepLocal) {
            val updated = api.updatePlayer(apiKey, conflict.server.id, conflict.local)
            val updatedStamp = if (updated.lastUpdatedAt > 0) updated.lastUpdatedAt
            else conflict.local.lastUpdated
            repository.update(
                conflict.local.copy(lastUpdated = updatedStamp, remoteId = conflict.server.id),
            )
        } else {
            // Побеждает сервер: полностью принимаем серверный профиль локально.
            repository.update(toLocal(conflict.server, conflict.local.id))
        }
        // Removes every pending entry with this server id, not just the given instance.
        _pendingConflicts.value = _pendingConflicts.value.filterNot {
            it.server.id == conflict.server.id
        }
    }

    /**
     * Убрать конфликт из списка. Ни локальный, ни серверный профиль не меняются.
     */
    fun dismissConflict(conflict: SyncConflict) {
        _pendingConflicts.value = _pendingConflicts.value.filterNot {
            it.server.id == conflict.server.id
        }
    }

    // ── Мгновенная отправка изменений на сервер ──

    /**
     * Отправить один изменённый локально профиль на сервер (создать или обновить).
     * Требует роли с правом редактирования.
     *
     * Возвращает обновлённую локальную запись (с актуальными remoteId и lastUpdated) —
     * вызывающий должен сохранить её в локальную базу.
     */
    suspend fun pushPlayer(apiKey: String, player: Player): Player {
        val me = api.fetchMe(apiKey)
        // Throws ApiException with code 403 before any player list is fetched or written.
        requireEdit(me)
        val remote = api.fetchPlayers(apiKey)
        // A stored remoteId is reused only while the server still has it. Otherwise the player is
        // matched by nickname or inGameId, and created if nothing matches.
        val targetId = player.remoteId
            ?.takeIf { id -> remote.any { it.id == id } }
            ?: findRemote(remote, player)?.id
        return if (targetId == null) {
            val created = api.createPlayer(apiKey, player)
            val createdStamp = if (created.lastUpdatedAt > 0) created.lastUpdatedAt else player.lastUpdated
            player.copy(remoteId = created.id, lastUpdated = createdStamp)
        } else {
            val updated = api.updatePlayer(apiKey, targetId, player)
            val updatedStamp = if (updated.lastUpdatedAt > 0) updated.lastUpdatedAt else player.lastUpdated
            player.copy(remoteId = targetId, lastUpdated = updatedStamp)
        }
    }

    /** Удалить серверную запись удалённого локально игрока. */
    suspend fun pushDelete(apiKey: String, remoteId: String) =
        api.deletePlayer(apiKey, remoteId)

    /** Загрузить картинку профиля и вернуть её URL на сервере. */
    suspend fun uploadAvatar(apiKey: String, dataUrl: String): String =
        api.uploadAvatar(apiKey, dataUrl)

    /** Получить список ключей доступа рабочего пространства. */
    suspend fun fetchTeamKeys(apiKey: String): TeamKeyList = api.fetchTeamKeys(apiKey)

    /** Выпустить новый ключ доступа в этом воркспейсе. */
    suspend fun createTeamKey(
        apiKey: String,
        label: String?,
        role: String?,
    ): CreatedTeamKey = api.createTeamKey(apiKey, label, role)

    /** Отозвать ключ по [keyId]. */
    suspend fun revokeTeamKey(apiKey: String, keyId: String) =
        api.revokeTeamKey(apiKey, keyId)

    /** Есть ли уже код восстановления для этого воркспейса. */
    suspend fun hasRecoveryCode(apiKey: String): Boolean =
        api.hasRecoveryCode(apiKey)

    /** Создать код восстановления. */
    suspend fun createRecoveryCode(apiKey: String): String =
        api.createRecoveryCode(apiKey)

    /** Восстановить воркспейс по коду восстановления. */
    suspend fun restoreWithRecoveryCode(code: String): CreatedWorkspace =
        api.restoreWithRecoveryCode(code)

    // ── Внутреннее ──

    private fun requireEdit(user: RemoteUser) {
        if (user.role !in EDIT_ROLES) {
            throw ApiException("Изменение игроков только через заявку на подтверждение", 403)
        }
    }

    private fun findRemote(candidates: Collection<RemotePlayer>, local: Player): RemotePlayer? {
        val nick = local.nickname.trim()
        // Nickname matching comes first and wins over an inGameId match. The comparison ignores
        // case and trims the local side only.
        candidates.firstOrNull { it.nickname.equals(nick, ignoreCase = true) }?.let { return it }
        // A blank local id is skipped so it cannot match a server record whose inGameId is also
        // blank.
        if (local.id.isNotBlank()) {
            candidates.firstOrNull { it.inGameId.equals(local.id, ignoreCase = true) }?.let { return it }
        }
        return null
    }

    private fun isConflict(local: Player, server: RemotePlayer, baselineSyncAt: Long): Boolean {
        if (baselineSyncAt <= 0) return false
        val localChanged = local.lastUpdated > baselineSyncAt
        val serverChanged = server.lastUpdatedAt > baselineSyncAt
        // Example: with baseline 1_000, local 1_500 and server 1_200, both sides changed. It is a
        // conflict only if their content differs.
        return localChanged && serverChanged && differs(local, server)
    }

    /**
     * lastUpdated is not compared. Equal content edited on both sides is therefore not a conflict.
     */
    private fun differs(local: Player, server: RemotePlayer): Boolean =
        !local.nickname.trim().equals(server.nickname.trim(), ignoreCase = true) ||
            local.thefts != server.theftCount ||
            PlayerRole.fromStorage(local.role) != PlayerRole.fromServer(server.role) ||
            normalizeAvatar(local.avatarEmoji) != normalizeAvatar(server.avatarEmoji) ||
            normalizeAvatar(local.avatarUrl) != normalizeAvatar(server.avatarUrl)

    /**
     * Blank and null avatars compare as equal.
     */
    private fun normalizeAvatar(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }

    private fun toLocal(server: RemotePlayer, localId: String) = Player(
        id = localId,
        nickname = server.nickname,
        role = PlayerRole.fromServer(server.role).storageKey,
        thefts = server.theftCount,
        lastUpdated = server.lastUpdatedAt,
        remoteId = server.id,
        avatarEmoji = normalizeAvatar(server.avatarEmoji),
        avatarUrl = normalizeAvatar(server.avatarUrl),
    )

    companion object {
        // Запись считается новее серверной только если опережает её больше, чем на этот люфт.
        private const val PUSH_TOLERANCE_MS = 2_000L

        // Роли с правом редактирования игроков.
        private val EDIT_ROLES = setOf("HEAD", "DEPUTY", "ADMIN")
    }
}
