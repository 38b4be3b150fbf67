/*
 * Starts MainActivity with the launcher intent and checks that the Dashboard tab is selected
 * first. It then clicks Players, Settings and Dashboard in turn, asserting which tab is selected
 * and a text each screen shows. The tab helper finds bottom-bar items by label and Role.Tab, and
 * assertShown polls for text that can appear a frame late.
 */
package com.zentanor.app.ui

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentanor.app.MainActivity
import com.zentanor.app.R
import com.zentanor.app.ZentaNorApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J1: the launcher start shows the Dashboard tab with the bottom bar, and the tabs switch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class AppStartTest {

    /**
     * An empty rule attaches to the activity that ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<ZentaNorApp>()

    /**
     * Role.Tab keeps a screen title with the same text from matching.
     */
    private fun tab(label: Int) = compose.onNode(
        hasText(context.getString(label)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab),
    )

    /** The first cold start of a run can lay the screen out a frame late: wait until the text shows. */
    private fun assertShown(text: Int) = compose.waitUntil(10_000) {
        // Running the main looper's queued tasks lets pending layout and frames happen between
        // polls.
        shadowOf(Looper.getMainLooper()).idle()
        // runCatching turns a failed assertion into false so waitUntil polls again; onFirst covers
        // text shown on more than one node.
        runCatching { compose.onAllNodesWithText(context.getString(text)).onFirst().assertIsDisplayed() }.isSuccess
    }

    @Test
    fun launcherStartShowsDashboardAndTabsSwitch() {
        // The non-null assertion fails the test when no launcher activity is declared.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            compose.waitForIdle()
            tab(R.string.tab_dashboard).assertIsSelected()
            tab(R.string.tab_players).assertIsNotSelected()
            tab(R.string.tab_settings).assertIsNotSelected()
            assertShown(R.string.dashboard_total_thefts)

            tab(R.string.tab_players).performClick()
            compose.waitForIdle()
            tab(R.string.tab_players).assertIsSelected()
            // With no players the list shows its empty-state title.
            assertShown(R.string.empty_players_title)

            tab(R.string.tab_settings).performClick()
            compose.waitForIdle()
            tab(R.string.tab_settings).assertIsSelected()
            assertShown(R.string.settings_title)

            tab(R.string.tab_dashboard).performClick()
            compose.waitForIdle()
            // Back on Dashboard, the first tab is selected again.
            tab(R.string.tab_dashboard).assertIsSelected()
        }
    }
}
