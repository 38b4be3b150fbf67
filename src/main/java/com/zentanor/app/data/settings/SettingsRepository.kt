package com.zentanor.app.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per file name. Renaming the file leaves previously stored
 * settings behind.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "zentanor_settings")
