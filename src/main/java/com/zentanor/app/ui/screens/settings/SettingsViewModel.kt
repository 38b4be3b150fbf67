/*
 * Backs the settings screen by turning user actions into writes to the settings repository and
 * calls to the sync manager, update repository and player repository, and reports results through
 * state flows and a one-shot event stream. Stored preferences come back through settings.
 * Short-lived progress lives in syncState, teamState and recoveryExists, and each is updated with
 * copy so its other fields survive. Key operations share the keyBusy flag, and manual sync has its
 * own syncBusy. When the server workspace changes, local remote links are cleared and the last
 * sync time is set to 0, so the next sync uses a baseline of 0.
 */
package com.zentanor.app.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRepository
import com.zentanor.app.data.remote.PlayerSyncManager
import com.zentanor.app.data.remote.RemoteUser
import com.zentanor.app.data.remote.TeamKey
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.data.settings.AppTheme
import com.zentanor.app.data.settings.CheckDay
import com.zentanor.app.data.settings.SettingsRepository
import com.zentanor.app.data.settings.ThemeMode
import com.zentanor.app.data.update.UpdateRepository
import com.zentanor.app.data.update.UpdateStatus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settingsRepository: SettingsRepository,
    internal val playerRepository: PlayerRepository,
    private val syncManager: PlayerSyncManager,
    private val updateRepository: UpdateRepository,
) : ViewModel() {

    /**
     * Until the repository emits, collectors see a default AppSettings(). The upstream stays
     * active for 5 seconds after the last collector leaves, so a quick screen rotation does not
     * restart it. Methods below read settingsRepository.settings.first() directly, so they never
     * act on that placeholder.
     */
    val settings: StateFlow<AppSettings> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())

    /** Состояние автообновления. */
    val updateStatus: StateFlow<UpdateStatus> = updateRepository.status

    /**
     * Busy flags for key operations (keyBusy) and manual sync (syncBusy). The UI can disable
     * buttons from these flags, and the methods check them before launching.
     */
    private val _syncState = MutableStateFlow(SyncUiState())
    val syncState: StateFlow<SyncUiState> = _syncState.asStateFlow()

    /**
     * Team-key list state: loading, loaded, loadSucceeded, keys, creating, revokingId and
     * canManage. canManage is set from the server user or from key creation, not from loadTeam.
     */
    private val _teamState = MutableStateFlow(TeamUiState())
    val teamState: StateFlow<TeamUiState> = _teamState.asStateFlow()

    /** Есть ли на сервере код восстановления для текущего ключа (null — пока не загружен). */
    private val _recoveryExists = MutableStateFlow<Boolean?>(null)
    /**
     * Set to true after a code is created and to false after a restore. It stays null when there
     * is no key or the status request fails, so the UI cannot tell "unknown" from "not loaded".
     */
    val recoveryExists: StateFlow<Boolean?> = _recoveryExists.asStateFlow()

    /**
     * This stream has no replay, so an event emitted while nothing collects is lost. The extra
     * buffer lets emit return without suspending while a slow collector has up to 6 events
     * pending. It is internal rather than private, so other code in the same module can emit here
     * too.
     */
    internal val _events = MutableSharedFlow<SettingsEvent>(extraBufferCapacity = 6)
    val events: SharedFlow<SettingsEvent> = _events.asSharedFlow()

    /**
     * Each setter launches a write and returns at once. The UI sees the change only when the
     * repository's flow emits it back through settings.
     */
    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setNotificationsEnabled(enabled) }
    }

    fun setSundayReminderEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setSundayReminderEnabled(enabled) }
    }

    fun setCheckDay(day: CheckDay) {
        viewModelScope.launch { settingsRepository.setCheckDay(day) }
    }

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch { settingsRepository.setThemeMode(mode) }
    }

    fun setAppTheme(theme: AppTheme) {
        viewModelScope.launch { settingsRepository.setAppTheme(theme) }
    }

    fun setAutoSyncEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setAutoSyncEnabled(enabled) }
    }

    fun setAutoUpdateEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setAutoUpdateEnabled(enabled) }
    }

    /**
     * Stores the versionCode the user chose to skip. This method only writes it; nothing here
     * reads it back.
     */
    fun setDismissedUpdateVersion(versionCode: Int) {
        viewModelScope.launch { settingsRepository.setDismissedUpdateVersion(versionCode) }
    }

    /** Ручная проверка обновления: сразу показываем, что найдено. */
    fun checkUpdate() {
        viewModelScope.launch {
            try {
                // A non-null result is emitted as UpdateReady carrying that info, and null means
                // UpToDate. Any exception becomes UpdateFailed, with a fallback text when its
                // message is null.
                val info = updateRepository.checkForUpdate(true)
                if (info != null) {
                    _events.emit(SettingsEvent.UpdateReady(info))
                } else {
                    _events.emit(SettingsEvent.UpdateUpToDate)
                }
            } catch (e: Exception) {
                _events.emit(SettingsEvent.UpdateFailed(e.message ?: "Не удалось проверить обновления"))
            }
        }
    }

    /**
     * Записать в настройки рабочее пространство, которое отдал сервер для ключа.
     * Если привязка попала в другое пространство, локальные ссылки больше не действительны.
     */
    private suspend fun applyWorkspace(user: RemoteUser) {
        // Compares against the stored settings, not the stateIn copy, so a real stored workspace
        // id is used.
        val current = settingsRepository.settings.first()
        val nextWorkspaceId = user.workspaceId
        // A blank id from the server never counts as a switch. For example, stored "w1" and server
        // "w1" keep the links, and stored "w1" and server "w2" clear them and reset lastSyncAt to
        // 0. In every case the id, expiry and legacy flag are then written as given.
        if (nextWorkspaceId.isNotBlank() && nextWorkspaceId != current.serverWorkspaceId) {
            playerRepository.clearRemoteLinks()
            settingsRepository.setLastSyncAt(0L)
        }
        settingsRepository.setServerWorkspace(nextWorkspaceId, user.expiresAt, user.isLegacy)
        // The team card offers key management only to a key that may manage.
        _teamState.value = _teamState.value.copy(canManage = user.canManage)
    }

    /** Сохранить ключ синхронизации и сразу проверить, что он подходит. */
    fun saveAndCheck(rawKey: String) {
        // This guard is checked synchronously, but keyBusy is set only inside the coroutine after
        // the key is saved. Two very fast calls can therefore both pass it.
        if (_syncState.value.keyBusy) return
        // Surrounding whitespace is dropped before saving, so "  abc " is stored and checked as
        // "abc".
        val key = rawKey.trim()
        viewModelScope.launch {
            // The key is persisted before validation, so even a key the server rejects stays
            // saved. A blank input stores the blank key and also clears the saved workspace.
            settingsRepository.setServerApiKey(key)
            if (key.isBlank()) {
                settingsRepository.clearServerWorkspace()
                _events.emit(SettingsEvent.Error("Сначала вставьте ключ синхронизации"))
                return@launch
            }
            _syncState.value = _syncState.value.copy(keyBusy = true)
            try {
                val user = syncManager.validateKey(key)
                // Если ключ попал в другое пространство — сбрасываем локальные
                // ссылки на карточки старого сервера.
                applyWorkspace(user)
                // Emitted only after applyWorkspace has stored the server's workspace data.
                _events.emit(SettingsEvent.KeyChecked(isLegacy = user.isLegacy))
            } catch (e: Exception) {
                _events.emit(SettingsEvent.Error(e.message ?: "Не удалось проверить ключ"))
            } finally {
                _syncState.value = _syncState.value.copy(keyBusy = false)
            }
        }
    }

    /** Проверить сохранённый ключ синхронизации. */
    fun checkKey() {
        if (_syncState.value.keyBusy) return
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(keyBusy = true)
            try {
                // Unlike saveAndCheck, this reads the already saved key and writes nothing when
                // the key is blank. The finally block still clears keyBusy on that early return.
                val key = settingsRepository.settings.first().serverApiKey
                if (key.isBlank()) {
                    _events.emit(SettingsEvent.Error("Сначала вставьте ключ синхронизации"))
                    return@launch
                }
                val user = syncManager.validateKey(key)
                applyWorkspace(user)
                _events.emit(SettingsEvent.KeyChecked(isLegacy = user.isLegacy))
            } catch (e: Exception) {
                _events.emit(SettingsEvent.Error(e.message ?: "Не удалось проверить ключ"))
            } finally {
                _syncState.value = _syncState.value.copy(keyBusy = false)
            }
        }
    }

    /** Создать новый ключ синхронизации одним нажатием. */
    fun createKey() {
        if (_syncState.value.keyBusy) return
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(keyBusy = true)
            try {
                val workspace = syncManager.createWorkspace()
                // A new workspace shares nothing with the previous one. Old remote links are
                // dropped and the baseline is reset before the new key and workspace are stored.
                // Expiry 0 and isLegacy false are placeholders until the first sync reports real
                // values.
                playerRepository.clearRemoteLinks()
                settingsRepository.setLastSyncAt(0L)
                settingsRepository.setServerApiKey(workspace.key)
                settingsRepository.setServerWorkspace(workspace.workspaceId, expiresAt = 0L, isLegacy = false)
                // The key of a new workspace is its owner's.
                _teamState.value = _teamState.value.copy(canManage = true)
                // KeyCreated is emitted before the first sync, so the user gets the key even if
                // the sync then fails.
                _events.emit(SettingsEvent.KeyCreated(workspace.key))
                // Сразу пробуем подтянуть состав нового пространства.
                runCatching { syncManager.sync(workspace.key, 0L, workspace.workspaceId) }
                    .onSuccess { outcome ->
                        settingsRepository.setServerWorkspace(
                            id = outcome.workspaceId.ifBlank { workspace.workspaceId },
                            expiresAt = outcome.workspaceExpiresAt,
                            isLegacy = outcome.workspaceIsLegacy,
                        )
                        // With conflicts, lastSyncAt stays at 0, so the next syncNow again uses a
                        // baseline of 0.
                        if (outcome.conflicts.isEmpty()) {
                            settingsRepository.setLastSyncAt(System.currentTimeMillis())
                        }
                        _events.emit(SettingsEvent.Synced(outcome.playerCount, outcome.pushed))
                    }
                    .onFailure { e ->
                        _events.emit(SettingsEvent.Error("Ключ создан, но состав пока не загрузился: ${e.message ?: "нет связи с сервером"}"))
                    }
            } catch (e: Exception) {
                _events.emit(SettingsEvent.Error(e.message ?: "Не удалось создать ключ"))
            } finally {
                _syncState.value = _syncState.value.copy(keyBusy = false)
            }
        }
    }

    /** Запустить синхронизацию вручную. Можно передать ключ из поля, сохранив его заодно. */
    fun syncNow(rawKey: String? = null) {
        // This uses only syncBusy, so it can run alongside a key check or creation.
        if (_syncState.value.syncBusy) return
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(syncBusy = true)
            try {
                // When a key is passed in, it is saved exactly as given, while the trimmed form is
                // used for this sync.
                if (rawKey != null) settingsRepository.setServerApiKey(rawKey)
                val current = settingsRepository.settings.first()
                // An explicit rawKey, even a blank one, wins over the stored key. A blank rawKey
                // therefore ends with the error below instead of falling back to the stored key.
                val key = rawKey?.trim() ?: current.serverApiKey
                if (key.isBlank()) {
                    _events.emit(SettingsEvent.Error("Сначала вставьте ключ синхронизации"))
                    return@launch
                }
                // The baseline is the stored last sync time. previousWorkspaceId is the id stored
                // before this sync and may be blank.
                val outcome = syncManager.sync(
                    apiKey = key,
                    baselineSyncAt = current.lastSyncAt,
                    previousWorkspaceId = current.serverWorkspaceId,
                )
                // Unlike createKey, this stores the returned workspace id even when it is blank.
                settingsRepository.setServerWorkspace(
                    id = outcome.workspaceId,
                    expiresAt = outcome.workspaceExpiresAt,
                    isLegacy = outcome.workspaceIsLegacy,
                )
                // Время обмена запоминаем только если нет конфликтов.
                if (outcome.conflicts.isEmpty()) {
                    settingsRepository.setLastSyncAt(System.currentTimeMillis())
                }
                // Synced is always emitted first. Conflicts follows only when there are any, with
                // their count.
                _events.emit(SettingsEvent.Synced(outcome.playerCount, outcome.pushed))
                if (outcome.conflicts.isNotEmpty()) {
                    _events.emit(SettingsEvent.Conflicts(outcome.conflicts.size))
                }
            } catch (e: Exception) {
                _events.emit(SettingsEvent.Error(e.message ?: "Не удалось синхронизировать"))
            } finally {
                _syncState.value = _syncState.value.copy(syncBusy = false)
            }
        }
    }

    /** Загрузить список ключей команды. Без ключа — тихо показываем пустое состояние, без ошибки. */
    fun loadTeam(force: Boolean = false) {
        // Skipped while a load runs, and also once loaded unless force is true. createTeamKey and
        // revokeTeamKey pass force to refresh the list.
        if (_teamState.value.loading) return
        if (_teamState.value.loaded && !force) return
        viewModelScope.launch {
            _teamState.value = _teamState.value.copy(loading = true)
            try {
                val key = settingsRepository.settings.first().serverApiKey
                // With no key, loaded stays false, so the next non-forced call tries again.
                if (key.isBlank()) {
                    // Нечего показывать — это не ошибка, а ожидаемое начальное состояние.
                    _teamState.value = _teamState.value.copy(loading = false)
                    return@launch
                }
                val keys = syncManager.fetchTeamKeys(key).keys
                _teamState.value = _teamState.value.copy(loading = false, loaded = true, loadSucceeded = true, keys = keys)
            } catch (e: Exception) {
                // On failure the previous keys list is kept, and loaded is still set so later
                // non-forced calls do not retry.
                _teamState.value = _teamState.value.copy(loading = false, loaded = true, loadSucceeded = false)
                _events.emit(SettingsEvent.TeamFailed(e.message ?: "Не удалось загрузить список ключей"))
            }
        }
    }

    /** Завести ключ команды и перезагрузить список. */
    fun createTeamKey(label: String, role: String) {
        // Only one creation at a time. The stored key is passed as read, even if blank, and the
        // server call decides.
        if (_teamState.value.creating) return
        viewModelScope.launch {
            _teamState.value = _teamState.value.copy(creating = true)
            try {
                val key = settingsRepository.settings.first().serverApiKey
                val created = syncManager.createTeamKey(key, label, role)
                // creating is cleared before the refresh. If a load is already running, the forced
                // loadTeam returns at its loading guard and the list is not reloaded.
                _teamState.value = _teamState.value.copy(creating = false)
                _events.emit(SettingsEvent.TeamKeyCreated(created))
                loadTeam(force = true)
            } catch (e: Exception) {
                _teamState.value = _teamState.value.copy(creating = false)
                _events.emit(SettingsEvent.TeamFailed(e.message ?: "Не удалось создать ключ"))
            }
        }
    }

    /** Отозвать ключ команды и перезагрузить список. */
    fun revokeTeamKey(teamKey: TeamKey) {
        // Any revoke in progress blocks all others, not just one for the same key id.
        if (_teamState.value.revokingId != null) return
        viewModelScope.launch {
            // revokingId names the key being revoked, so the UI can mark that one row.
            _teamState.value = _teamState.value.copy(revokingId = teamKey.id)
            try {
                val key = settingsRepository.settings.first().serverApiKey
                syncManager.revokeTeamKey(key, teamKey.id)
                _teamState.value = _teamState.value.copy(revokingId = null)
                _events.emit(SettingsEvent.TeamKeyRevoked(teamKey.label))
                loadTeam(force = true)
            } catch (e: Exception) {
                _teamState.value = _teamState.value.copy(revokingId = null)
                _events.emit(SettingsEvent.TeamFailed(e.message ?: "Не удалось отозвать ключ"))
            }
        }
    }

    /** Узнать, есть ли на сервере код восстановления для текущего ключа. Без ключа — null. */
    fun loadRecoveryStatus() {
        viewModelScope.launch {
            val key = settingsRepository.settings.first().serverApiKey
            if (key.isBlank()) {
                _recoveryExists.value = null
                return@launch
            }
            // A failed request leaves the status at null and emits no event.
            _recoveryExists.value = runCatching { syncManager.hasRecoveryCode(key) }.getOrDefault(null)
        }
    }

    /** Создать код восстановления для текущего ключа. */
    fun createRecoveryCode() {
        viewModelScope.launch {
            try {
                val key = settingsRepository.settings.first().serverApiKey
                if (key.isBlank()) {
                    _events.emit(SettingsEvent.RecoveryFailed("Сначала сохраните ключ синхронизации"))
                    return@launch
                }
                val code = syncManager.createRecoveryCode(key)
                // Set to true directly after success, with no second status request.
                _recoveryExists.value = true
                _events.emit(SettingsEvent.RecoveryCodeCreated(code))
            } catch (e: Exception) {
                _events.emit(SettingsEvent.RecoveryFailed(e.message ?: "Не удалось создать код восстановления"))
            }
        }
    }

    /**
     * Восстановить доступ кодом: сохраняем полученный ключ и рабочее пространство
     * и сразу же подтягиваем состав.
     */
    fun restoreWithRecoveryCode(code: String) {
        viewModelScope.launch {
            try {
                val outcome = syncManager.restoreWithRecoveryCode(code)
                // Another workspace's code makes the local links stale, as in applyWorkspace.
                if (outcome.workspaceId != settingsRepository.settings.first().serverWorkspaceId) {
                    playerRepository.clearRemoteLinks()
                    settingsRepository.setLastSyncAt(0L)
                }
                settingsRepository.setServerApiKey(outcome.key)
                // Expiry 0 and isLegacy false are placeholders. The syncNow below replaces them
                // with the server's values if the sync succeeds.
                settingsRepository.setServerWorkspace(outcome.workspaceId, expiresAt = 0L, isLegacy = false)
                _recoveryExists.value = false
                _events.emit(SettingsEvent.RecoveryRestored(outcome.key, outcome.workspaceId))
                // This launches a separate coroutine whose errors do not reach this catch. It
                // returns silently if a manual sync is already busy.
                syncNow(rawKey = outcome.key)
            } catch (e: Exception) {
                _events.emit(SettingsEvent.RecoveryFailed(e.message ?: "Код восстановления не подошёл"))
            }
        }
    }

    /** Все карточки — для экспорта. */
    suspend fun loadPlayers(): List<Player> = playerRepository.getAll()

    /** Запомнить момент, когда копия записана. */
    fun markBackupCreated() {
        // Records the current time only when the caller reports that the copy has been written.
        viewModelScope.launch { settingsRepository.setLastBackupAt(System.currentTimeMillis()) }
    }

    /** Восстановить карточки присланным файлом. */
    fun restoreBackup(json: String) {
        // The restore work is delegated to runRestoreBackup, launched in viewModelScope so it is
        // cancelled with the ViewModel.
        viewModelScope.launch { runRestoreBackup(json) }
    }
}
