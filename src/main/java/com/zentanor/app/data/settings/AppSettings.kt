/*
 * Holds an immutable snapshot of every user preference. The repository builds one from each
 * DataStore emission, and values change only through the repository's setters.
 */
package com.zentanor.app.data.settings

/**
 * Defaults here match the fallbacks the repository applies when a key is missing.
 */
data class AppSettings(
    val notificationsEnabled: Boolean = true,
    val sundayReminderEnabled: Boolean = true,
    val checkDay: CheckDay = CheckDay.SUNDAY,
    val themeMode: ThemeMode = ThemeMode.DARK,
    val appTheme: AppTheme = AppTheme.AURORA,
    val serverApiKey: String = "",
    val serverWorkspaceId: String = "",
    val serverWorkspaceExpiresAt: Long = 0L,
    val serverWorkspaceIsLegacy: Boolean = false,
    val autoSyncEnabled: Boolean = true,
    val lastSyncAt: Long = 0L,
    val autoUpdateEnabled: Boolean = true,
    val dismissedUpdateVersion: Int = 0,
    val playersSort: String = "THEFTS_DESC",
    val playersRoleFilter: String = "",
    val lastBackupAt: Long = 0L,
)
