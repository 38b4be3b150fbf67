/*
 * Exercises the Settings tab through SettingsTab under a Russian device configuration: JSON backup
 * export and restore, theme storage and application, and language switching. Intents are answered
 * through Robolectric shadows. HostLocaleManager makes a locale change reach the resource
 * qualifiers, so the screen's language really changes. The language tests take the Settings title
 * in the new language as proof of the switch.
 */
package com.zentanor.app.ui.screens.settings

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.net.Uri
import android.os.LocaleList
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import com.zentanor.app.R
import com.zentanor.app.data.settings.AppTheme
import com.zentanor.app.data.settings.ThemeMode
import com.zentanor.app.ui.theme.glassBottomColor
import com.zentanor.app.ui.theme.glassTopColor
import com.zentanor.app.util.AppLanguage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

/** Issue 9 (J15, J16, J18): backup, appearance and language on the Settings tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w411dp-h914dp")
class SettingsLocalTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val tab = SettingsTab(compose)

    @Test
    fun backupExportRestoresIntoEmptyDatabaseAndBadFileFails() {
        // Two players are exported here and later restored into an empty database.
        tab.reset(players = arrayOf(tab.player("p-1", "Alpha", 3), tab.player("p-2", "Bravo", 1)))
        tab.open { scenario ->
            tab.click(tab.s(R.string.settings_backup_export))
            // A set lastBackupAt shows that the export ran.
            tab.waitFor { tab.settings().lastBackupAt > 0 }
            val chooser = shadowOf(tab.app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("application/json", send.type)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The shared file itself (FileProvider's "exports" is cacheDir/exports/).
            val backup = File(File(tab.app.cacheDir, "exports"), uri.lastPathSegment!!)

            // Clears the database after exporting, so the restore below goes into empty tables.
            tab.reset()
            // Taps Restore and answers the open-document request with RESULT_OK and the file's
            // Uri.
            fun restore(file: File) {
                tab.click(tab.s(R.string.settings_backup_restore))
                scenario.onActivity { activity ->
                    // The backup's chooser was started through the activity too: skip it.
                    val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                        .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
            }
            restore(backup)
            // The message must match the string formatted with exactly 2, 0 and 0.
            tab.waitForText(tab.s(R.string.backup_restore_success, 2, 0, 0))
            val restored = runBlocking { tab.container.playerRepository.getAll() }
            // Sorted by id, so the comparison does not depend on the order of the restore.
            assertEquals(listOf("Alpha" to 3, "Bravo" to 1), restored.sortedBy { it.id }.map { it.nickname to it.thefts })

            // A file of plain text must be rejected with the failure message.
            restore(File(tab.app.cacheDir, "bad.json").apply { writeText("not a backup") })
            tab.waitForText(tab.s(R.string.backup_restore_failed))
        }
    }

    @Test
    fun themeChoicesAreStoredAndApplied() {
        tab.reset()
        tab.open { scenario ->
            tab.click(tab.s(R.string.theme_light))
            tab.waitFor { tab.settings().themeMode == ThemeMode.LIGHT }
            // Idles once more so the activity applies the stored mode before the status bars are
            // checked.
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                // A light theme must ask for a light status-bar appearance.
                assertTrue(bars.isAppearanceLightStatusBars)
            }
            // Themes are offered by their displayName.
            tab.click(AppTheme.OCEAN.displayName)
            tab.waitFor { tab.settings().appTheme == AppTheme.OCEAN }
            // Every theme's light glass is near-opaque, top and bottom.
            assertTrue(AppTheme.entries.all { glassTopColor(it, false).alpha > 0.8f && glassBottomColor(it, false).alpha > 0.8f })
        }
    }

    /** Stands in for the host: a device applies the new locale to the configuration and recreates. */
    @Implements(LocaleManager::class)
    class HostLocaleManager : ShadowLocaleManager() {
        /**
         * Replaces LocaleManager.setApplicationLocales in tests that list this shadow.
         */
        @Implementation
        override fun setApplicationLocales(appPackageName: String, locales: LocaleList, fromDelegate: Boolean) {
            // The parent records the list first. Then the first locale's language is added as a
            // "+" qualifier, so resources resolve in that language.
            super.setApplicationLocales(appPackageName, locales, fromDelegate)
            // AppCompat also hands on an empty list ("as the system") when it syncs its stored choice.
            locales[0]?.let { RuntimeEnvironment.setQualifiers("+" + it.language) }
        }
    }

    @Test
    @Config(shadows = [HostLocaleManager::class])
    fun languageChoiceIsStoredAndShownInEnglishAndBelarusian() {
        tab.reset()
        tab.open {
            // Under the ru qualifier, the Settings title is shown in Russian.
            tab.waitForText("Настройки")
            // Taps the language row by partial text, confirms in the dialog, and waits for the
            // Settings title in the new language.
            fun choose(label: Int, settingsTitle: String) {
                tab.click(tab.s(label), substring = true)
                tab.dialogButton(tab.s(R.string.language_apply)).performClick()
                tab.waitForText(settingsTitle)
            }
            choose(R.string.language_en, "Settings")
            // AppLanguage must report the stored choice as "en".
            assertEquals("en", AppLanguage.currentTag())
            choose(R.string.language_be, "Налады")
        }
    }

    @Test
    @Config(qualifiers = "en-w411dp-h914dp", shadows = [HostLocaleManager::class])
    fun onEnglishDeviceEnglishIsMarkedAndRussianAsksFirst() {
        tab.reset()
        tab.open {
            tab.waitForText("Settings")
            val english = tab.s(R.string.language_en)
            tab.scrollTo(english, substring = true)
            // The selectable control under the row whose text includes English must be selected.
            compose.onNode(isSelectable() and hasParent(hasText(english, substring = true))).assertIsSelected()
            // Russian also goes through the apply dialog before the title changes.
            tab.click(tab.s(R.string.language_ru), substring = true)
            tab.dialogButton(tab.s(R.string.language_apply)).performClick()
            tab.waitForText("Настройки")
        }
    }
}
