/*
 * Launches the app as its launcher does, switches to the Settings tab and hands the test helpers
 * to scroll, tap, wait for text and read stored settings. reset must run before open, because the
 * container's data outlives each test and the screen reads it on start. All UI helpers only work
 * inside the open block, since the scenario is closed when the block ends.
 */
package com.zentanor.app.ui.screens.settings

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentanor.app.MainActivity
import com.zentanor.app.R
import com.zentanor.app.ZentaNorApp
import com.zentanor.app.data.Player
import com.zentanor.app.data.settings.AppSettings
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs the app as a user does: launcher start, then the Settings tab. */
internal class SettingsTab(private val compose: ComposeTestRule) {
    val app: ZentaNorApp = ApplicationProvider.getApplicationContext()
    val container get() = app.container

    /**
     * Formats the resource with args, so tests compare against exactly the text the app shows.
     */
    fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** The container's database and settings outlive one test, so each test starts clean. */
    fun reset(key: String = "", workspaceId: String = "", vararg players: Player) = runBlocking {
        com.zentanor.app.ui.screens.dashboard.resetFileProviderRoots()
        // Deletes every stored player one by one by id.
        container.playerRepository.getAll().forEach { container.playerRepository.delete(it.id) }
        with(container.settingsRepository) {
            setServerApiKey(key)
            setServerWorkspace(workspaceId, 0L, false)
            setLastSyncAt(0L)
        }
        // Added after the clearing, so no player from an earlier test remains beside them.
        players.forEach { container.playerRepository.add(it) }
    }

    fun player(id: String, nick: String, thefts: Int) =
        Player(id = id, nickname = nick, role = "player", thefts = thefts, lastUpdated = System.currentTimeMillis())

    /**
     * first() takes the flow's current value and returns, blocking the caller until it arrives.
     */
    fun settings(): AppSettings = runBlocking { container.settingsRepository.settings.first() }

    fun open(block: (ActivityScenario<MainActivity>) -> Unit) {
        // The !! fails the test if the package has no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // use closes the scenario after the block, even when an assertion throws.
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitForIdle()
            // Text alone could match another label, so the tab is also required to carry the Tab
            // role.
            compose.onNode(
                hasText(s(R.string.tab_settings)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab),
            ).performClick()
            compose.waitForIdle()
            block(scenario)
        }
    }

    /** Scrolls the card list to the first node with [text] and returns it. */
    fun scrollTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Needs exactly one node with a scroll-to-index action, the lazy card list, or onNode
        // fails.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring))
        // Returns the first clickable match; indexing fails when no clickable node has the text.
        return compose.onAllNodes(hasText(text, substring) and hasClickAction())[0]
    }

    /** A snackbar sits over the bottom of the list and takes the taps there: dismiss it first. */
    fun click(text: String, substring: Boolean = false) {
        // A snackbar is recognised as a node with both a live region and a dismiss action.
        val snackbar = compose.onAllNodes(
            SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion) and
                SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss),
        )
        if (snackbar.fetchSemanticsNodes().isNotEmpty()) snackbar[0].performSemanticsAction(SemanticsActions.Dismiss)
        scrollTo(text, substring).performClick()
        compose.waitForIdle()
    }

    /** A button inside the open dialog. */
    fun dialogButton(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /** Waits for work on the IO threads and the main looper; queued snackbars show 4 s each. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll advances the main looper by 20 ms and runs what falls due, so a 4 s snackbar
        // clears after about 200 polls within the 30 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    fun waitForText(text: String) = try {
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // On timeout the error carries the whole semantics tree, so a failing run shows what was
        // on screen instead.
        throw AssertionError("\"$text\" not shown; screen:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }
}
