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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrollable list of settings cards shown inside the settings scaffold. */
internal class SettingsScreenContent(
    private val settings: State<AppSettings>,
    private val viewModel: SettingsViewModel,
    private val requestNotifications: () -> Unit,
    private val syncState: State<SyncUiState>,
    private val teamState: State<TeamUiState>,
    private val recoveryExists: State<Boolean>,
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
    @Composable
    operator fun invoke(padding: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp, top = 4.dp, bottom = 112.dp
            ), verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                // The preference is set before the permission request, so it stays enabled even if
                // the user denies the permission.
                NotificationCard(onEnable = {
                    viewModel.setConflictNotifyEnabled(
                        true
                    )
                    requestNotifications()
                }, watching = settings.value.conflictNotifyEnabled, isAdmin = settings.value.isAdmin, granted = notificationsGranted.value)
            }
            item {
                SyncServerCard(
                    apiKey = apiKeyInput.value,
                    keyVisible = keyVisible.value,
                    keyStatus = keyStatus.value,
                    syncState = syncState.value,
                    onApiKeyChange = { apiKeyInput.value = it },
                    onKeyVisibleChange = { keyVisible.value = it },
                    onTest = { viewModel.checkKey(apiKeyInput.value) },
                    onCreate = { confirmCreateKey.value = true },
                    onSave = { viewModel.saveApiKey(apiKeyInput.value) },
                )
            }
            item {
                TeamCard(
                    teamExpanded = teamExpanded.value,
                    teamState = teamState.value,
                    onTeamExpandedChange = { teamExpanded.value = it },
                    onShowCreateTeamKey = { showCreateTeamKey.value = true },
                    onRevokeTeamKey = { teamKeyToRevoke.value = it },
                )
            }
            item {
                RecoveryCard(
                    serverApiKey = settings.value.serverApiKey, recoveryExists = recoveryExists.value, onCreateRecovery = { confirmNewRecovery.value = true }, onRestoreByCode = { showRecoveryRestore.value = true }
                )
            }
            item {
                SyncCard(
                    onSync = { viewModel.pushSync() },
                    onPull = { viewModel.pullBackup() },
                    enabled = viewModel.hasServerKey(),
                    serverApiKey = settings.value.serverApiKey,
                )
            }
            item { AutoUpdateCard(isAdmin = settings.value.isAdmin, onCheck = { viewModel.checkUpdate() }) }
            item { AboutCard(settings = settings.value, viewModel = viewModel) }
            item {
                LanguageCard(
                    current = currentLanguage.value,
                    onRequestChange = { option ->
                        if (option.code != currentLanguage.value) {
                            pendingLanguage.value = option
                        }
                    },
                )
            }
            item {
                BackupSettingsCard(onBackup = {
                    scope.launch {
                        viewModel.backup(
                            context, snackbarHostState, settings.value.isAdmin
                        )
                    }
                }, onRestore = {
                    restoreLauncher.launch(arrayOf("*/*"))
                })
            }
            item {
                DataTransferCard(onExport = {
                    scope.launch {
                        viewModel.export(
                            context, snackbarHostState
                        )
                    }
                }, onImport = {
                    scope.launch {
                        // it is the value DataTransferCard passes to onImport, forwarded
                        // unchanged.
                        viewModel.import(
                            context, it
                        )
                    }
                })
            }
            // This trailing spacer adds 8dp plus the 14dp item spacing before the 112dp bottom
            // content padding.
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}
