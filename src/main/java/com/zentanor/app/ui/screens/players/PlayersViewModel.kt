package com.zentanor.app.ui.screens.players

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRepository
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.TheftEvent
import com.zentanor.app.data.TheftLogRepository
import com.zentanor.app.data.remote.PlayerSyncManager
import com.zentanor.app.data.remote.SyncConflict
import com.zentanor.app.data.settings.SettingsRepository
import com.zentanor.app.work.StaleDataWorker
import java.text.Collator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Экран «Игроки»: список из Room с поиском, фильтрами и пулл-ту-рефреш. Кнопка «+1» и
 * подтверждение удаления после свайпа ([PlayersScreen]) дёргают [adjustThefts] и [delete].
 * Подтверждения, снэкбары и haptic — на стороне UI; обратная связь изменений идёт через [events].
 */
class PlayersViewModel(
    private val repository: PlayerRepository,
    private val settingsRepository: SettingsRepository,
    private val syncManager: PlayerSyncManager,
    private val theftLogRepository: TheftLogRepository
) : ViewModel() {

    private val query = MutableStateFlow("")
    private val refreshing = MutableStateFlow(false)
    private val filters = MutableStateFlow(PlayersFilterState())
    // Сериализует read-modify-write в [adjustThefts]: без него быстрые повторные тапы по +1/−1
    // читали бы устаревший снимок игрока и теряли изменение.
    private val adjustMutex = Mutex()

    // Одноразовые события для PlayersScreen: replay=0, поэтому новый подписчик
    // не получает устаревшее событие.
    private val _events = MutableSharedFlow<PlayersEvent>(extraBufferCapacity = 2)
    val events: SharedFlow<PlayersEvent> = _events.asSharedFlow()

    // При старте восстанавливаем сохранённые сортировку и фильтр по роли Players-таба.
    init {
        viewModelScope.launch {
            val saved = settingsRepository.settings.first()
            // A saved name that matches no constant falls back to THEFTS_DESC.
            val sort = PlayersSort.values().firstOrNull { it.name == saved.playersSort }
                ?: PlayersSort.THEFTS_DESC
            // A stored key that matches no role gives null, which means no role filter.
            val role = PlayerRole.values().firstOrNull { it.storageKey == saved.playersRoleFilter }
            // Only role and sort are restored; staleOnly keeps its current value.
            filters.update { it.copy(role = role, sort = sort) }
        }
    }

    /**
     * Конфликты локальной правки и серверной версии, ожидающие решения
     * через [resolveConflict] или [dismissConflict].
     */
    val pendingConflicts: StateFlow<List<SyncConflict>> = syncManager.pendingConflicts

    // Сравнение ников с учётом локали (в том числе кириллицы).
    private val collator: Collator = Collator.getInstance()

    /**
     * UI-состояние строится из Room — единственного источника правды. Pull-to-refresh запускает
     * [PlayerSyncManager.sync], который обновляет строки Room; подписка эмитит заново,
     * так что список обновляется без ручного рефреша.
     */
    val uiState: StateFlow<PlayersUiState> = combine(
        repository.players,
        query,
        refreshing,
        filters
    ) { players, q, isRefreshing, f ->
        val needle = q.trim()
        // The cutoff is recomputed only when one of the four combined flows emits. Rows age into
        // "stale" only on the next emission.
        val staleCutoffMillis = System.currentTimeMillis() - StaleDataWorker.STALE_AFTER_MILLIS
        val roleAndStale = players
            .filter { f.role == null || PlayerRole.fromStorage(it.role) == f.role }
            .filter { if (f.staleOnly) it.lastUpdated < staleCutoffMillis else true }
        val baseList = if (needle.isEmpty()) roleAndStale else roleAndStale.filter { player ->
            // Поиск по подстроке в нике или id без учёта регистра.
            player.nickname.contains(needle, ignoreCase = true) ||
                player.id.contains(needle, ignoreCase = true)
        }
        val sorted = when (f.sort) {
            // Тай-брейк по никнейму через коллятор.
            PlayersSort.THEFTS_DESC -> baseList
                .sortedWith(compareByDescending<Player> { it.thefts }.thenBy { collator.getCollationKey(it.nickname.lowercase()) })
            PlayersSort.NICKNAME_ASC -> baseList.sortedBy { collator.getCollationKey(it.nickname.lowercase()) }
            PlayersSort.UPDATED_ASC -> baseList.sortedBy { it.lastUpdated }
            PlayersSort.UPDATED_DESC -> baseList.sortedByDescending { it.lastUpdated }
        }
        // Бейдж «Топ-3» считается по всем игрокам с кражами, независимо от поиска, фильтров
        // и выбранной сортировки. Тай-брейк совпадает с `THEFTS_DESC`.
        val topRanks = players
            .filter { it.thefts > 0 }
            .sortedWith(compareByDescending<Player> { it.thefts }.thenBy { collator.getCollationKey(it.nickname.lowercase()) })
            .take(3)
            .mapIndexed { index, p -> p.id to index + 1 }
            .toMap()
        PlayersUiState(
            sorted,
            players,
            q,
            false,
            isRefreshing,
            f.role,
            f.staleOnly,
            f.sort,
            topRanks,
        )
    }
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PlayersUiState())

    /**
     * Решает конфликт: оставить локальную версию или взять серверную.
     * Сбой уходит в [events] как SyncFailed.
     */
    fun resolveConflict(conflict: SyncConflict, keepLocal: Boolean) {
        viewModelScope.launch {
            try {
                val settings = settingsRepository.settings.first()
                syncManager.resolveConflict(settings.serverApiKey, conflict, keepLocal)
            } catch (e: Exception) {
                // When the exception has no message, a fixed text is used, so the event always
                // carries text.
                _events.emit(PlayersEvent.SyncFailed(e.message ?: "Не удалось разрешить конфликт"))
            }
        }
    }

    fun dismissConflict(conflict: SyncConflict) {
        syncManager.dismissConflict(conflict)
    }

    fun setQuery(value: String) {
        query.value = value
    }

    fun setRoleFilter(role: PlayerRole?) {
        filters.update { it.copy(role = role) }
        // Сохраняем выбор, чтобы при следующем запуске экран вернулся к нему.
        viewModelScope.launch {
            // Clearing the role persists an empty key in place of null.
            settingsRepository.setPlayersRoleFilter(role?.storageKey.orEmpty())
        }
    }

    fun setStaleOnly(enabled: Boolean) {
        filters.update { it.copy(staleOnly = enabled) }
    }

    fun setSort(sort: PlayersSort) {
        // Сортировка сохраняется в настройках; staleOnly живёт в пределах одной сессии.
        filters.update { it.copy(sort = sort) }
        viewModelScope.launch {
            settingsRepository.setPlayersSort(sort.name)
        }
    }

    fun resetFilters() {
        // Сбрасываем поиск и фильтры и сохраняем дефолты: `THEFTS_DESC` и без роли.
        query.value = ""
        // This also resets staleOnly to the default of PlayersFilterState.
        filters.value = PlayersFilterState()
        viewModelScope.launch {
            settingsRepository.setPlayersSort(PlayersSort.THEFTS_DESC.name)
            settingsRepository.setPlayersRoleFilter("")
        }
    }

    /**
     * Pull-to-refresh запускает `syncManager.sync`; Room обновляется через тот же Flow.
     * При сбое эмитим `SyncFailed`, чтобы UI показал снэкбар. Без API-ключа лоадер
     * просто показывается короткое время.
     */
    fun refresh() {
        // A second call while the flag is set returns without launching anything, so there is at
        // most one cycle at a time.
        if (refreshing.value) return // игнорируем повторную команду, пока идёт цикл
        refreshing.value = true
        viewModelScope.launch {
            val settings = settingsRepository.settings.first()
            if (settings.serverApiKey.isBlank()) {
                // ключ пустой — без сервера нечего тянуть/пушить
                delay(NO_KEY_REFRESH_DELAY_MILLIS)
            } else {
                try {
                    val outcome = syncManager.sync(
                        settings.serverApiKey,
                        settings.lastSyncAt,
                        settings.serverWorkspaceId,
                    )
                    settingsRepository.setServerWorkspace(
                        outcome.workspaceId,
                        outcome.workspaceExpiresAt,
                        outcome.workspaceIsLegacy,
                    )
                    // Курсор синхронизации двигаем, только если конфликтов нет.
                    if (outcome.conflicts.isEmpty()) {
                        // The cursor is the time after sync and setServerWorkspace finished, not
                        // the time the request started.
                        settingsRepository.setLastSyncAt(System.currentTimeMillis())
                    }
                } catch (e: Exception) {
                    // При сбое курсор не двигаем — следующий успешный sync заберёт пропущенное.
                    _events.emit(PlayersEvent.SyncFailed(e.message ?: "Не удалось синхронизировать"))
                }
            }
            // This runs on every path, whether there is no key, sync succeeds or sync fails. The
            // flag is cleared before Refreshed goes out, so SyncFailed always precedes Refreshed.
            refreshing.value = false
            _events.emit(PlayersEvent.Refreshed)
        }
    }

    /**
     * Меняет счётчик краж игрока [playerId] на [delta] (не ниже нуля), записывает изменение
     * в журнал и, если задан API-ключ и включена автосинхронизация, пушит игрока на сервер.
     * Сбой пуша уходит в [events] как `SyncFailed`.
     */
    fun adjustThefts(playerId: String, delta: Int, source: String = TheftEvent.SOURCE_QUICK) {
        // A zero delta is dropped before any coroutine or database read.
        if (delta == 0) return
        viewModelScope.launch {
            val committed = adjustMutex.withLock {
                // An unknown id also yields null, so the launch ends with no event.
                val current = repository.get(playerId) ?: return@withLock null
                // Clamped at zero, so the logged change can be smaller than the request: thefts 2
                // with delta −5 gives 0, and −2 goes to the journal. The event below still carries
                // the requested delta.
                val updated = (current.thefts + delta).coerceAtLeast(0)
                // A change that clamps to the same value, such as −1 at zero thefts, returns null.
                // Then nothing is written, logged, emitted or pushed.
                if (updated == current.thefts) return@withLock null
                val updatedPlayer = current.copy(
                    thefts = updated,
                    lastUpdated = System.currentTimeMillis(),
                )
                repository.update(updatedPlayer)
                // Запись журнала идёт под тем же мьютексом, что и счётчик, поэтому порядок
                // записей совпадает с порядком локальных апдейтов.
                theftLogRepository.record(updatedPlayer, updated - current.thefts, source)
                updatedPlayer
            } ?: return@launch
            // Событие — как только изменение сохранено локально; сеть отдельно ниже.
            _events.emit(PlayersEvent.TheftAdjusted(committed.id, committed.nickname, delta, committed.thefts))

            // Без API-ключа или с выключенной автосинхронизацией на сервер не отправляем.
            val settings = settingsRepository.settings.first()
            if (settings.serverApiKey.isBlank() || !settings.autoSyncEnabled) return@launch
            try {
                val remote = syncManager.pushPlayer(settings.serverApiKey, committed)
                // When the server answers with a version that differs by equals, it replaces the
                // local row, under adjustMutex and only while that row is still the pushed one, so
                // a newer local change is kept.
                adjustMutex.withLock {
                    if (remote != committed && repository.get(committed.id) == committed) {
                        repository.update(remote)
                    }
                }
            } catch (error: Exception) {
                _events.emit(
                    PlayersEvent.SyncFailed(
                        error.message ?: "Не удалось отправить изменение на сервер",
                    ),
                )
            }
        }
    }

    /**
     * Удаление: при заданном ключе и известном remoteId сначала удаляем игрока на сервере,
     * затем локально вместе с его журналом. Любой сбой — [PlayersEvent.DeleteFailed].
     */
    fun delete(player: Player) {
        viewModelScope.launch {
            try {
                val settings = settingsRepository.settings.first()
                val remoteId = player.remoteId
                // Без ключа или без remoteId — достаточно локального удаления.
                if (settings.serverApiKey.isNotBlank() && remoteId != null) {
                    // The server delete runs first. If it throws, the local row and journal stay,
                    // and only DeleteFailed is emitted.
                    syncManager.pushDelete(settings.serverApiKey, remoteId)
                }
                // The player's row and the journal are removed separately. A failure in
                // deleteForPlayer leaves the row already gone and still reports DeleteFailed.
                repository.delete(player.id)
                // Чистим историю событий игрока вместе с его строкой.
                theftLogRepository.deleteForPlayer(player.id)
                _events.emit(PlayersEvent.PlayerDeleted)
            } catch (e: Exception) {
                _events.emit(PlayersEvent.DeleteFailed)
            }
        }
    }

    // Задержка лоадера во время pull-to-refresh при отсутствии ключа.
    private companion object {
        const val NO_KEY_REFRESH_DELAY_MILLIS = 400L
    }
}
