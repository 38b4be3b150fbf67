package com.zentanor.app.ui.screens.dashboard

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zentanor.app.MainActivity
import com.zentanor.app.R
import com.zentanor.app.data.PlayerRole
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 8 (J2): the dashboard of the running app over players and events in the database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class DashboardScreenTest {

    private val run = AppRun {
        val now = System.currentTimeMillis()
        player("a-1", "Alpha", 9, PlayerRole.LEADER)
        val bravo = player("b-2", "Bravo", 4, PlayerRole.DEPUTY)
        val charlie = player("c-3", "Charlie", 2, updated = 1_000L)
        // Alpha (the top player) has no events, so its name shows only in the top-player card.
        runBlocking { container.theftLogRepository.record(bravo, 5) }
        event(charlie, -2, now - day)
        event(bravo, 7, now - 10 * day) // outside the 7-day window
    }
    private val compose = createAndroidComposeRule<MainActivity>().also { run.compose = it }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(run).around(compose)

    @Test
    fun showsTotalsTopPlayerWeekAndStaleCount() {
        run.waitForText(run.s(R.string.dashboard_total_thefts))
        listOf(
            "15", "3", String.format(Locale.getDefault(), "%.1f", 5.0), "Alpha",
            run.s(R.string.dashboard_stale_text, 1),
            run.s(R.string.dashboard_week_added, 5),
            run.s(R.string.dashboard_week_removed, 2),
        ).forEach { text ->
            run.scrollTo(text)
            run.waitForText(text)
        }
    }

    @Test
    fun backupActionRecordsBackupAndStaleActionOpensStalePlayers() {
        val backupAction = run.s(R.string.dashboard_backup_action)
        run.waitForText(backupAction)
        run.click(backupAction)
        run.waitFor { runBlocking { run.container.settingsRepository.settings.first().lastBackupAt } > 0L }
        run.waitGone(run.s(R.string.dashboard_backup_title))
        // The same JSON backup as Settings, offered through the share chooser.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        run.click(run.s(R.string.dashboard_stale_action))
        run.waitForText("Charlie")
        run.waitGone("Alpha")
        compose.onNode(hasText(run.s(R.string.filter_stale_only)) and isSelectable()).assertIsSelected()
        assertEquals(false, run.has("Bravo"))

        // With no players left, the dashboard's Add player opens the whole list, not the stale one.
        runBlocking { run.container.playerRepository.getAll().forEach { run.container.playerRepository.delete(it.id) } }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        run.click(run.s(R.string.action_add_player))
        run.waitForText(run.s(R.string.empty_players_title))
    }
}
