/*
 * Lays out the settings screen as one scrolling column of cards, in a fixed order from
 * notifications down to data export. The class holds the screen's shared states and passes each
 * card the ones it reads or sets, such as the dialog flags confirmCreateKey, teamKeyToRevoke and
 * pendingLanguage. This class only hands those flags to cards and never reads them itself. Backup,
 * restore and CSV export run from here, using the given coroutine scope and activity launcher. An
 * instance is drawn by calling it like a composable with the scaffold's inner padding.
 */
package com.zentanor.app.ui.screens.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zentanor.app.data.remote.TeamKey
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.util.BackupManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrollable list of settings cards shown inside the settings scaffold. */
internal class SettingsScreenContent(
    private val settings: State<AppSettings>,
    private val viewModel: SettingsViewModel,
    private val requestNotifications: () -> Unit,
    private val syncState: State<SyncUiState>,
    private val teamState: State<TeamUiState>,
    private val recoveryExists: State<Boolean?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val restoreLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val notificationsGranted: MutableState<Boolean>,
    private val apiKeyInput: MutableState<String>,
    private val keyVisible: MutableState<Boolean>,
    private val keyStatus: MutableState<String?>,
    private val confirmCreateKey: MutableState<Boolean>,
    private val teamExpanded: MutableState<Boolean>,
    private val teamKeyToRevoke: MutableState<TeamKey?>,
    private val showCreateTeamKey: MutableState<Boolean>,
    private val confirmNewRecovery: MutableState<Boolean>,
    private val showRecoveryRestore: MutableState<Boolean>,
    private val currentLanguage: MutableState<String>,
    private val pendingLanguage: MutableState<LanguageOption?>,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * Being an operator invoke, the caller writes content(padding) inside its Scaffold.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The scaffold padding goes on the list itself, and the 112dp bottom content padding lets
        // the last card scroll clear of the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp, top = 4.dp, bottom = 112.dp
            ), verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The value built from NotificationsCardItem is invoked with this item's LazyItemScope
            // as the receiver.
            item {
                // The notifications card saves the preference before the permission request, so it
                // stays enabled even if the user denies the permission.
                NotificationsCardItem(viewModel, requestNotifications, settings, notificationsGranted)(this)
            }
            // The sync card gets the key field, its visibility toggle and its status text, which
            // SettingsEventCollector also writes.
            item {
                SyncServerCard(
                    SettingsSyncCardContent(
                        settings = settings,
                        viewModel = viewModel,
                        apiKeyInput = apiKeyInput,
                        keyVisible = keyVisible,
                        keyStatus = keyStatus,
                        syncState = syncState,
                        confirmCreateKey = confirmCreateKey,
                    )
                )
            }
            // teamExpanded decides whether the team section is open; revoke and create requests
            // only set teamKeyToRevoke or showCreateTeamKey.
            item {
                TeamCard(
                    teamExpanded = teamExpanded,
                    teamState = teamState,
                    viewModel = viewModel,
                    teamKeyToRevoke = teamKeyToRevoke,
                    showCreateTeamKey = showCreateTeamKey,
                )
            }
            item {
                // Content is reached through with, so the RecoveryItem instance is its receiver.
                with(RecoveryItem(settings, recoveryExists, viewModel, confirmNewRecovery, showRecoveryRestore)) {
                    Content()
                }
            }
            item { ThemeModeCard(settings = settings, viewModel = viewModel) }
            item { SettingsThemeItem(settings = settings, viewModel = viewModel) }
            item { AutoUpdateCard(settings = settings, viewModel = viewModel) }
            item { AboutCard() }
            // The card reports a choice; it does not switch the language itself.
            item {
                LanguageCard(
                    current = currentLanguage.value,
                    onRequestChange = { option ->
                        if (option.tag != currentLanguage.value) {
                            // Picking the language already in use does nothing, and otherwise only
                            // pendingLanguage is set while currentLanguage stays unchanged here.
                            pendingLanguage.value = option
                        }
                    },
                )
            }
            // lastBackupAt is read from settings.value during composition, so the card shows the
            // new time once markBackupCreated changes the settings.
            item {
                // Loading the players and sharing them run in a coroutine on the given scope, so
                // the click handler returns at once.
                BackupSettingsCard(lastBackupAt = settings.value.lastBackupAt, onBackup = {
                    scope.launch {
                        // The time is recorded only once the chooser was offered.
                        if (BackupManager.share(context, viewModel.loadPlayers())) {
                            viewModel.markBackupCreated()
                        }
                    }
                }, onRestore = {
                    restoreLauncher.launch(arrayOf("*/*"))
                })
            }
            // Export runs on the same scope as the backup and gets the snackbar state so it can
            // report its result.
            item {
                DataTransferCard(onExport = {
                    scope.launch {
                        exportPlayersCsv(
                            viewModel, snackbarHostState, context
                        )
                    }
                })
            }
            // Adds 8dp after the last card, on top of the list's bottom content padding.
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}
