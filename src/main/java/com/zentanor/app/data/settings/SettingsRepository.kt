/*
 * Persists user preferences in a single Preferences DataStore and exposes them as a Flow of
 * AppSettings. Reads map each typed key to an AppSettings field and substitute a default when the
 * key is absent or unreadable, so the flow always yields a complete snapshot. Each setter performs
 * one atomic edit on the same store, after which the settings flow emits a fresh snapshot. Enum
 * values are written as names or ISO day numbers and decoded back on read.
 */
package com.zentanor.app.data.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for this file name, so every SettingsRepository
 * instance shares the same store and edits.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "zentanor_settings")

/**
 * User preferences backed by Preferences DataStore.
 */
class SettingsRepository(private val context: Context) {

    // Each collector gets the current snapshot, then a new one after every committed edit.
    val settings: Flow<AppSettings> = context.settingsDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs ->
            val notificationsEnabled = prefs[Keys.notificationsEnabled] ?: true
            val sundayEnabled = prefs[Keys.sundayReminderEnabled] ?: true
            // Stored as the ISO day number. A missing key gives null, which fromIso turns into
            // SUNDAY.
            val checkDay = CheckDay.fromIso(prefs[Keys.checkDay])
            // valueOf throws for a name with no matching constant, e.g. a stored "BLUE".
            // runCatching turns that into the DARK default instead of failing the flow.
            val themeMode = runCatching {
                ThemeMode.valueOf(prefs[Keys.themeMode] ?: ThemeMode.DARK.name)
            }.getOrDefault(ThemeMode.DARK)
            // Same fallback scheme as themeMode, defaulting to AURORA.
            val appTheme = runCatching {
                AppTheme.valueOf(prefs[Keys.appTheme] ?: AppTheme.AURORA.name)
            }.getOrDefault(AppTheme.AURORA)
            val serverApiKey = prefs[Keys.serverApiKey] ?: ""
            val serverWorkspaceId = prefs[Keys.serverWorkspaceId] ?: ""
            val serverWorkspaceExpiresAt = prefs[Keys.serverWorkspaceExpiresAt] ?: 0L
            val serverWorkspaceIsLegacy = prefs[Keys.serverWorkspaceIsLegacy] ?: false
            val autoSyncEnabled = prefs[Keys.autoSyncEnabled] ?: true
            val lastSyncAt = prefs[Keys.lastSyncAt] ?: 0L
            val autoUpdateEnabled = prefs[Keys.autoUpdateEnabled] ?: true
            val dismissedUpdateVersion = prefs[Keys.dismissedUpdateVersion] ?: 0
            // Returned as stored without validation; interpreting the sort string is left to the
            // caller.
            val playersSort = prefs[Keys.playersSort] ?: "THEFTS_DESC"
            val playersRoleFilter = prefs[Keys.playersRoleFilter] ?: ""
            val lastBackupAt = prefs[Keys.lastBackupAt] ?: 0L
            AppSettings(
                notificationsEnabled = notificationsEnabled,
                sundayReminderEnabled = sundayEnabled,
                checkDay = checkDay,
                themeMode = themeMode,
                appTheme = appTheme,
                serverApiKey = serverApiKey,
                serverWorkspaceId = serverWorkspaceId,
                serverWorkspaceExpiresAt = serverWorkspaceExpiresAt,
                serverWorkspaceIsLegacy = serverWorkspaceIsLegacy,
                autoSyncEnabled = autoSyncEnabled,
                lastSyncAt = lastSyncAt,
                autoUpdateEnabled = autoUpdateEnabled,
                dismissedUpdateVersion = dismissedUpdateVersion,
                playersSort = playersSort,
                playersRoleFilter = playersRoleFilter,
                lastBackupAt = lastBackupAt,
            )
        }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.notificationsEnabled] = enabled }
    }

    suspend fun setSundayReminderEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.sundayReminderEnabled] = enabled }
    }

    // Writes isoDay rather than the enum name, so the stored value is 1–7.
    suspend fun setCheckDay(day: CheckDay) {
        context.settingsDataStore.edit { it[Keys.checkDay] = day.isoDay }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        context.settingsDataStore.edit { it[Keys.themeMode] = mode.name }
    }

    suspend fun setAppTheme(theme: AppTheme) {
        context.settingsDataStore.edit { it[Keys.appTheme] = theme.name }
    }

    // Surrounding whitespace is trimmed before saving, so a pasted key with a trailing newline is
    // stored without it.
    suspend fun setServerApiKey(key: String) {
        context.settingsDataStore.edit { it[Keys.serverApiKey] = key.trim() }
    }

    // All three workspace keys are written in one edit, so a collector never sees a new id paired
    // with the previous expiry or legacy flag.
    suspend fun setServerWorkspace(id: String, expiresAt: Long, isLegacy: Boolean) {
        context.settingsDataStore.edit {
            it[Keys.serverWorkspaceId] = id
            it[Keys.serverWorkspaceExpiresAt] = expiresAt
            it[Keys.serverWorkspaceIsLegacy] = isLegacy
        }
    }

    // Writes the same values the reader uses as defaults, so after clearing, settings look as if
    // no workspace was ever set.
    suspend fun clearServerWorkspace() {
        context.settingsDataStore.edit {
            it[Keys.serverWorkspaceId] = ""
            it[Keys.serverWorkspaceExpiresAt] = 0L
            it[Keys.serverWorkspaceIsLegacy] = false
        }
    }

    suspend fun setAutoSyncEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.autoSyncEnabled] = enabled }
    }

    // Stores whatever timestamp the caller passes; no clock is read here.
    suspend fun setLastSyncAt(value: Long) {
        context.settingsDataStore.edit { it[Keys.lastSyncAt] = value }
    }

    suspend fun setAutoUpdateEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.autoUpdateEnabled] = enabled }
    }

    // Stores the version code the caller passes. Until one is written, reads return 0.
    suspend fun setDismissedUpdateVersion(versionCode: Int) {
        context.settingsDataStore.edit { it[Keys.dismissedUpdateVersion] = versionCode }
    }

    suspend fun setPlayersSort(sort: String) {
        context.settingsDataStore.edit { it[Keys.playersSort] = sort }
    }

    suspend fun setPlayersRoleFilter(role: String) {
        context.settingsDataStore.edit { it[Keys.playersRoleFilter] = role }
    }

    suspend fun setLastBackupAt(value: Long) {
        context.settingsDataStore.edit { it[Keys.lastBackupAt] = value }
    }

    // The string names are the on-disk identifiers. Renaming one orphans its stored value, and the
    // reader falls back to the default.
    private object Keys {
        val notificationsEnabled: Preferences.Key<Boolean> =
            booleanPreferencesKey("notifications_enabled")
        val sundayReminderEnabled: Preferences.Key<Boolean> =
            booleanPreferencesKey("sunday_reminder_enabled")
        /**
         * Int key holding CheckDay.isoDay, not the enum name.
         */
        val checkDay: Preferences.Key<Int> = intPreferencesKey("check_day")
        val themeMode: Preferences.Key<String> = stringPreferencesKey("theme_mode")
        val appTheme: Preferences.Key<String> = stringPreferencesKey("app_theme")
        val serverApiKey: Preferences.Key<String> = stringPreferencesKey("server_api_key")
        val serverWorkspaceId: Preferences.Key<String> = stringPreferencesKey("server_workspace_id")
        val serverWorkspaceExpiresAt: Preferences.Key<Long> =
            longPreferencesKey("server_workspace_expires_at")
        val serverWorkspaceIsLegacy: Preferences.Key<Boolean> =
            booleanPreferencesKey("server_workspace_is_legacy")
        val autoSyncEnabled: Preferences.Key<Boolean> =
            booleanPreferencesKey("auto_sync_enabled")
        val lastSyncAt: Preferences.Key<Long> =
            longPreferencesKey("last_sync_at")
        val autoUpdateEnabled: Preferences.Key<Boolean> =
            booleanPreferencesKey("auto_update_enabled")
        val dismissedUpdateVersion: Preferences.Key<Int> =
            intPreferencesKey("dismissed_update_version")
        val playersSort: Preferences.Key<String> =
            stringPreferencesKey("players_sort")
        val playersRoleFilter: Preferences.Key<String> =
            stringPreferencesKey("players_role_filter")
        val lastBackupAt: Preferences.Key<Long> =
            longPreferencesKey("last_backup_at")
    }
}
