/*
 * Tests the History screen reached from the Dashboard. AppRun seeds the data, and a rule chain
 * makes that seeding happen before the activity starts. The seed gives Alpha one +3 event now and
 * Bravo one −2 edit event a day earlier, so the screen has two day sections. Order is checked by
 * on-screen position, and the log by reading the repository directly.
 */
package com.zentanor.app.ui.screens.history

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zentanor.app.MainActivity
import com.zentanor.app.R
import com.zentanor.app.data.TheftEvent
import com.zentanor.app.ui.screens.dashboard.AppRun
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 7 (J9): History, opened from the Dashboard of the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class HistoryScreenTest {

    /**
     * These seeds give the totals checked later: 2 events, 3 added and 2 removed.
     */
    private val run = AppRun {
        val alpha = player("a-1", "Alpha", 5)
        val bravo = player("b-2", "Bravo", 1)
        runBlocking { container.theftLogRepository.record(alpha, 3) }
        event(bravo, -2, System.currentTimeMillis() - day, TheftEvent.SOURCE_EDIT)
    }
    /**
     * The same rule is handed to run, so run's helpers act on this activity.
     */
    private val compose = createAndroidComposeRule<MainActivity>().also { run.compose = it }

    /**
     * RuleChain makes run the outer rule, so its seeding happens before compose starts
     * MainActivity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(run).around(compose)

    /**
     * Top edge in root coordinates: a smaller value means higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun chip(label: Int) = compose.onNode(hasText(run.s(label)) and isSelectable())
    private fun events() = runBlocking { run.container.theftLogRepository.all.first() }

    @Test
    fun daysUnderHeadersSearchAndFilterNarrowAndTapOpensPlayer() {
        run.openHistory()
        run.waitForText("Bravo")
        val today = run.s(R.string.history_today).uppercase() // day headers are section labels
        val yesterday = run.s(R.string.history_yesterday).uppercase()
        // Expected order from top to bottom: today's header, Alpha, yesterday's header, Bravo.
        assertTrue(top(today) < top("Alpha") && top("Alpha") < top(yesterday) && top(yesterday) < top("Bravo"))
        listOf(
            run.s(R.string.history_events_count, 2), run.s(R.string.history_added_total, 3),
            run.s(R.string.history_removed_total, 2), "+3", "-2",
        ).forEach { assertTrue(it, run.has(it)) }

        // Lower-case "brav" still finds Bravo and drops Alpha, so the search ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("brav")
        run.waitGone("Alpha")
        assertTrue(run.has("Bravo"))
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        run.waitForText("Alpha")

        chip(R.string.history_filter_added).performClick()
        run.waitGone("Bravo")
        // Picking Removed after Added leaves only Bravo's −2 event, so the second chip replaces
        // the first rather than combining with it.
        chip(R.string.history_filter_removed).performClick()
        run.waitGone("Alpha")

        compose.onNodeWithText("Bravo").performClick()
        run.waitForText(run.s(R.string.edit_title_edit))
        // The edit form's nickname field must hold Bravo, showing that the tap opened that player.
        run.waitFor { compose.onAllNodes(hasSetTextAction() and hasText("Bravo")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun clearAsksThenEmptiesLogAndShowsSnackbar() {
        run.openHistory()
        run.waitForText("Bravo")
        compose.onNodeWithContentDescription(run.s(R.string.history_clear_title)).performClick()
        run.waitForText(run.s(R.string.history_clear_message))
        // The confirmation is showing, but nothing is removed yet: both events remain.
        assertEquals(2, events().size)

        compose.onNodeWithText(run.s(R.string.history_clear_action)).performClick()
        // Confirming empties the repository, and then the snackbar and the empty state appear.
        run.waitFor { events().isEmpty() }
        run.waitForText(run.s(R.string.history_cleared))
        run.waitForText(run.s(R.string.history_empty_title))
    }
}
