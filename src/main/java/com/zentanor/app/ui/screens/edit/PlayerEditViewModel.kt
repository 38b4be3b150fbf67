/*
 * Runs the add-or-edit player screen, choosing the mode by whether a decoded player key came in
 * through navigation. In edit mode, init loads the stored player into PlayerEditUiState. Each UI
 * callback changes that state through copy, and one-off outcomes go out on the events flow. save
 * and delete write through PlayerRepository, keep the theft log in step, and reach the server
 * through PlayerSyncManager only when an API key is set. idCheckJob is shared between ID
 * keystrokes, so only the newest availability check can apply its result.
 */
package com.zentanor.app.ui.screens.edit

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRepository
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.TheftEvent
import com.zentanor.app.data.TheftLogRepository
import com.zentanor.app.data.remote.PlayerSyncManager
import com.zentanor.app.data.settings.SettingsRepository
import com.zentanor.app.ui.navigation.Routes
import com.zentanor.app.util.IdCodec
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Логика экрана добавления / редактирования игрока.
 *
 * Режим определяется аргументом навигации "playerKey":
 *  - отсутствует → добавление нового;
 *  - закодированный ключ → редактирование.
 */
class PlayerEditViewModel(
    private val repository: PlayerRepository,
    private val settingsRepository: SettingsRepository,
    private val syncManager: PlayerSyncManager,
    private val theftLogRepository: TheftLogRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Decoded once from the saved navigation argument; if the argument is absent this stays null,
     * which selects add mode.
     */
    private val playerKey: String? =
        savedStateHandle.get<String>(Routes.PLAYER_KEY_ARG)?.let { IdCodec.decode(it) }

    /**
     * isLoading starts true only when a key exists, so edit mode does not show an empty form
     * before the stored player arrives.
     */
    private val _uiState = MutableStateFlow(
        PlayerEditUiState(
            // Режим редактирования дожидается загрузки игрока.
            isLoading = playerKey != null
        )
    )
    val uiState: StateFlow<PlayerEditUiState> = _uiState.asStateFlow()

    /**
     * There is no replay, so events emitted while nothing collects are dropped; the two extra
     * slots let emit return without waiting on a slow collector.
     */
    private val _events = MutableSharedFlow<PlayerEditEvent>(extraBufferCapacity = 2)
    val events: SharedFlow<PlayerEditEvent> = _events.asSharedFlow()

    /**
     * Holds the pending debounced ID check; every onIdChange cancels it before starting a new one.
     */
    private var idCheckJob: Job? = null

    init {
        if (playerKey == null) {
            _uiState.update { it.copy(isLoading = false) }
        } else {
            // The lookup is asynchronous; a missing player sets notFound for the screen and also
            // emits NotFound once.
            viewModelScope.launch {
                val player = repository.get(playerKey)
                if (player == null) {
                    _uiState.update { it.copy(isLoading = false, notFound = true) }
                    _events.emit(PlayerEditEvent.NotFound)
                } else {
                    // originalId and playerId both take the stored id; save and delete locate the
                    // row by originalId.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            originalId = player.id,
                            nickname = player.nickname,
                            playerId = player.id,
                            role = PlayerRole.fromStorage(player.role),
                            theftsText = player.thefts.toString(),
                            avatarEmoji = player.avatarEmoji,
                            avatarUrl = player.avatarUrl
                        )
                    }
                }
            }
        }
    }

    fun onNicknameChange(value: String) {
        // Input beyond MAX_NICKNAME_LENGTH characters is cut off, and the touched flag lets
        // validation errors show.
        _uiState.update { it.copy(nickname = value.take(PlayerEditUiState.MAX_NICKNAME_LENGTH), nicknameTouched = true) }
    }

    fun onIdChange(value: String) {
        // ID нельзя менять у существующего игрока.
        if (_uiState.value.isEditing) return
        // Only line breaks are stripped, so a pasted "ab\ncd" becomes "abcd"; spaces and other
        // characters stay.
        val clean = value.replace("\n", "").replace("\r", "")
        idCheckJob?.cancel()
        // idTaken is reset so a result for the previous ID is not shown against the new one.
        _uiState.update {
            it.copy(playerId = clean, idTouched = true, idTaken = false, isCheckingId = clean.isNotBlank())
        }
        if (clean.isBlank()) {
            _uiState.update { it.copy(isCheckingId = false) }
            return
        }
        // Typing "a" then "b" within 300 ms cancels the first job during its delay, so only "ab"
        // reaches the database.
        idCheckJob = viewModelScope.launch {
            delay(300) // debounce, чтобы не дёргать БД на каждый символ
            // A failed lookup counts as free; in add mode save checks the ID again before creating
            // the player.
            val taken = try {
                repository.isIdTaken(clean)
            } catch (e: Exception) {
                false
            }
            // Не применяем результат, если ID успел измениться.
            if (_uiState.value.playerId == clean) {
                _uiState.update { it.copy(isCheckingId = false, idTaken = taken) }
            }
        }
    }

    fun onRoleChange(role: PlayerRole) {
        _uiState.update { it.copy(role = role) }
    }

    fun onAvatarEmojiChange(emoji: String) {
        // новый выбор сбрасывает ранее загруженное фото
        _uiState.update {
            // Choosing the emoji that is already selected clears it, and any choice drops an
            // uploaded photo URL.
            it.copy(avatarEmoji = if (it.avatarEmoji == emoji) null else emoji, avatarUrl = null)
        }
    }

    fun removeAvatar() {
        _uiState.update { it.copy(avatarEmoji = null, avatarUrl = null) }
    }

    /** Запрос на загрузку фото: отправить на сервер и привязать к игроку по вернувшейся ссылке. */
    fun uploadAvatar(dataUrl: String) {
        viewModelScope.launch {
            // Settings are read once; with a blank key the user gets AvatarServerRequired and the
            // upload flag is never raised.
            val apiKey = settingsRepository.settings.first().serverApiKey
            if (apiKey.isBlank()) {
                _events.emit(PlayerEditEvent.AvatarServerRequired)
                return@launch
            }
            _uiState.update { it.copy(isUploadingAvatar = true) }
            try {
                val url = syncManager.uploadAvatar(apiKey, dataUrl)
                // Фото заменяет эмодзи.
                _uiState.update { it.copy(isUploadingAvatar = false, avatarUrl = url, avatarEmoji = null) }
                _events.emit(PlayerEditEvent.AvatarUploaded)
            } catch (e: Exception) {
                _uiState.update { it.copy(isUploadingAvatar = false) }
                // Falls back to a fixed message when the exception has none.
                _events.emit(PlayerEditEvent.AvatarUploadFailed(e.message ?: "Не удалось загрузить фото"))
            }
        }
    }

    fun onTheftsChange(value: String) {
        // Non-digits are dropped, so "1a2" becomes "12"; if the result has more than
        // MAX_THEFTS_DIGITS digits, the whole edit is ignored and the previous text stays.
        val digits = value.filter { it.isDigit() }
        if (digits.length > PlayerEditUiState.MAX_THEFTS_DIGITS) return
        _uiState.update { it.copy(theftsText = digits, theftsTouched = true) }
    }

    fun save() {
        val current = _uiState.value
        // An invalid form starts no coroutine; marking every field touched makes all errors
        // visible at once.
        if (!current.canSave) {
            _uiState.update {
                it.copy(nicknameTouched = true, idTouched = true, theftsTouched = true)
            }
            return
        }
        // A null thefts value is stored as 0.
        val thefts = current.thefts ?: 0
        val nick = current.nickname.trim()

        // The coroutine works from the snapshot taken above, so edits made after tapping save do
        // not change what is written.
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            try {
                val saved = if (current.isEditing) {
                    // The stored player is read again so that fields the form does not hold, such
                    // as remoteId, carry over through copy.
                    val existing = repository.get(current.originalId ?: "")
                    if (existing == null) {
                        _uiState.update { it.copy(isSaving = false, notFound = true) }
                        _events.emit(PlayerEditEvent.NotFound)
                        return@launch
                    }
                    val updated = existing.copy(
                        nickname = nick,
                        role = current.role.storageKey,
                        thefts = thefts,
                        lastUpdated = System.currentTimeMillis(),
                        avatarEmoji = current.avatarEmoji,
                        avatarUrl = current.avatarUrl
                    )
                    repository.update(updated)
                    // Ведём историю краж: дельта и переименование.
                    if (updated.thefts != existing.thefts) {
                        // The delta is signed: going from 5 to 8 records +3, and going from 8 to 2
                        // records -6.
                        theftLogRepository.record(
                            updated, updated.thefts - existing.thefts, TheftEvent.SOURCE_EDIT
                        )
                    }
                    if (updated.nickname != existing.nickname) {
                        theftLogRepository.renamePlayer(updated.id, updated.nickname)
                    }
                    updated
                } else {
                    // This repeats the check here because the debounced result can be stale or can
                    // hide a failed lookup.
                    if (repository.isIdTaken(current.playerId)) {
                        _uiState.update {
                            it.copy(isSaving = false, idTouched = true, idTaken = true)
                        }
                        return@launch
                    }
                    val created = Player(
                        id = current.playerId,
                        nickname = nick,
                        role = current.role.storageKey,
                        thefts = thefts,
                        lastUpdated = System.currentTimeMillis(),
                        avatarEmoji = current.avatarEmoji,
                        avatarUrl = current.avatarUrl
                    )
                    repository.add(created)
                    created
                }
                // The push runs before Saved, which leaves the screen and so ends this scope. push
                // catches its own errors, so a sync failure arrives as SyncFailed before Saved,
                // never as SaveFailed.
                // Синхронизация на сервер best-effort: локальное сохранение уже
                // считается успешным, даже если сеть недоступна.
                push(saved)
                // Any exception from the repository or the theft log above lands in the catch
                // below, which reports SaveFailed.
                _uiState.update { it.copy(isSaving = false) }
                _events.emit(PlayerEditEvent.Saved)
            } catch (e: Exception) {
                _uiState.update { it.copy(isSaving = false) }
                _events.emit(PlayerEditEvent.SaveFailed)
            }
        }
    }

    fun delete() {
        // Only edit mode has an originalId; in add mode delete does nothing.
        val id = _uiState.value.originalId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            try {
                val existing = repository.get(id)
                // The server delete runs first and only when both an API key and a remoteId exist;
                // if it throws, the local row and its history are kept and DeleteFailed is
                // emitted.
                val apiKey = settingsRepository.settings.first().serverApiKey
                val remoteId = existing?.remoteId
                if (apiKey.isNotBlank() && remoteId != null) {
                    syncManager.pushDelete(apiKey, remoteId)
                }
                repository.delete(id)
                // Удаляем историю краж этого игрока.
                theftLogRepository.deleteForPlayer(id)
                _uiState.update { it.copy(isSaving = false) }
                _events.emit(PlayerEditEvent.Deleted)
            } catch (e: Exception) {
                _uiState.update { it.copy(isSaving = false) }
                _events.emit(PlayerEditEvent.DeleteFailed)
            }
        }
    }

    /** Отправляет сохранённого игрока на сервер; при неудаче сообщает об этом, но не падает. */
    private suspend fun push(player: Player) {
        val settings = settingsRepository.settings.first()
        val apiKey = settings.serverApiKey
        // When the key is blank or auto sync is off, the function returns quietly with no event.
        if (apiKey.isBlank() || !settings.autoSyncEnabled) return
        try {
            val synced = syncManager.pushPlayer(apiKey, player)
            // The server copy is written back only if it brings a new non-null remoteId or a
            // different lastUpdated; for example, a remoteId first assigned on this push is saved
            // locally.
            if ((synced.remoteId != null && synced.remoteId != player.remoteId) ||
                synced.lastUpdated != player.lastUpdated
            ) {
                repository.update(synced)
            }
        } catch (e: Exception) {
            // The error is reported as an event and not rethrown, so save still goes on to emit
            // Saved.
            _events.emit(PlayerEditEvent.SyncFailed(e.message ?: "Не удалось отправить на сервер"))
        }
    }
}
