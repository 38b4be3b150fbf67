/*
 * Covers the Players tab in the running app: search, role and stale filters, the kept sort, quick
 * add with undo, sync timing, swipe delete, the conflict dialog and CSV share. Each test seeds
 * through PlayersTab.reset, launches through open, and reads back through players, events and
 * serverThefts. It waits with waitFor because Room and the server reply on other threads and
 * through the main looper. The shown and hidden helpers assert at once, so they follow a waitFor
 * that has already seen the list change. Sync tests call syncedKey first, so a workspace key is
 * stored before the app starts.
 */
package com.zentanor.app.ui.screens.players

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import com.zentanor.app.R
import com.zentanor.app.StubServer
import com.zentanor.app.data.PlayerRole
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 5 (J3, J4, J5, J10): the Players tab of the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class PlayersScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val tab = PlayersTab(compose)

    companion object {
        @ClassRule @JvmField
        val server = StubServer()
    }

    private fun shown(vararg nicks: String) = nicks.forEach { compose.onNodeWithText(it).assertExists() }
    private fun hidden(vararg nicks: String) = nicks.forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    private fun chip(label: Int) = compose.onNode(hasText(tab.s(label)) and isSelectable())
    /**
     * Top edge of a nickname's node: a smaller value means higher in the list.
     */
    private fun top(nick: String) = compose.onNodeWithText(nick).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun searchRoleAndStaleFiltersAndKeptSort() {
        // Bravo has the most thefts and an old lastUpdated of 1000 ms, so it heads the default
        // sort and is the only stale player. Charlie's id starts with "xq".
        tab.reset(
            tab.player("p-1", "Alpha", 5, PlayerRole.LEADER),
            tab.player("p-2", "Bravo", 9, updated = 1_000L),
            tab.player("xq-77", "Charlie", 1, PlayerRole.ADMIN),
        )
        tab.open {
            tab.waitForText("Charlie")
            // Search matches the id too.
            compose.onNode(hasSetTextAction()).performTextInput("xq")
            // Alpha vanishing shows the query has applied; "xq" matches only Charlie's id.
            tab.waitFor { compose.onAllNodes(hasText("Alpha")).fetchSemanticsNodes().isEmpty() }
            shown("Charlie"); hidden("Bravo")
            compose.onNode(hasSetTextAction()).performTextReplacement("")

            chip(R.string.role_leader).performClick()
            tab.waitFor { compose.onAllNodes(hasText("Bravo")).fetchSemanticsNodes().isEmpty() }
            shown("Alpha"); hidden("Charlie")
            // A second tap on the same chip clears the role filter again.
            chip(R.string.role_leader).performClick()

            chip(R.string.filter_stale_only).performClick()
            tab.waitFor { compose.onAllNodes(hasText("Alpha")).fetchSemanticsNodes().isEmpty() }
            shown("Bravo"); hidden("Charlie")
            chip(R.string.filter_stale_only).performClick()
            tab.waitForText("Charlie")
            // With every filter off, the thefts-descending sort set by reset gives Bravo 9, then
            // Alpha 5, then Charlie 1.
            assertTrue(top("Bravo") < top("Alpha") && top("Alpha") < top("Charlie"))

            // The sort chip opens a choice, and picking nickname must be written to settings as
            // NICKNAME_ASC.
            chip(R.string.sort_thefts).performClick()
            compose.onNodeWithText(tab.s(R.string.sort_nickname)).performClick()
            tab.waitFor { runBlocking { tab.container.settingsRepository.settings.first().playersSort } == "NICKNAME_ASC" }
        }
        // A new start restores the kept sort.
        tab.open {
            // There is no reset between the two opens, so the stored sort survives the relaunch.
            tab.waitForText("Charlie")
            chip(R.string.sort_nickname).assertExists()
            // The order is now alphabetical, even though Bravo has the most thefts.
            assertTrue(top("Alpha") < top("Bravo") && top("Bravo") < top("Charlie"))
        }
    }

    @Test
    fun quickAddLogsQuickEventAndUndoTakesItBack() {
        tab.reset(tab.player("d-1", "Delta", 2))
        tab.open {
            tab.waitForText("Delta")
            compose.onNodeWithContentDescription(tab.s(R.string.cd_quick_add, "Delta")).performClick()
            // Waits for both the count going from 2 to 3 and the logged event before the log is
            // checked.
            tab.waitFor { tab.players().single().thefts == 3 && tab.events().isNotEmpty() }
            // Exactly one event, from the quick source, with delta 1.
            assertEquals(listOf("quick" to 1), tab.events().map { it.source to it.delta })

            tab.waitForText(tab.s(R.string.action_undo))
            compose.onNodeWithText(tab.s(R.string.action_undo)).performClick()
            tab.waitFor { tab.players().single().thefts == 2 }
            // Undo is checked on both sides: the count is back at 2, and an event with source undo
            // and delta −1 is logged.
            tab.waitFor { tab.events().any { it.source == "undo" && it.delta == -1 } }
        }
    }

    @Test
    fun quickAddWithAutoSyncOffStaysLocal() {
        tab.reset(tab.player("t-1", "Tango", 2))
        // syncedKey pushes Tango at 2 before auto sync is switched off.
        val key = tab.syncedKey()
        runBlocking { tab.container.settingsRepository.setAutoSyncEnabled(false) }
        tab.open {
            tab.waitForText("Tango")
            compose.onNodeWithContentDescription(tab.s(R.string.cd_quick_add, "Tango")).performClick()
            tab.waitFor { tab.players().single().thefts == 3 }
            // Room's and the server's replies come back through the main looper: keep it running a while.
            val until = System.currentTimeMillis() + 1_000
            tab.waitFor { System.currentTimeMillis() > until }
            // After a second of running the looper, the server still holds 2 while the device has
            // 3.
            assertEquals(listOf(2), tab.serverThefts(key))
        }
    }

    @Test
    fun latePushAnswerKeepsNewerLocalCount() {
        tab.reset(tab.player("u-1", "Uniform", 2))
        val key = tab.syncedKey()
        tab.open {
            tab.waitForText("Uniform")
            val quickAdd = compose.onNodeWithContentDescription(tab.s(R.string.cd_quick_add, "Uniform")).fetchSemanticsNode()
            // Tapped without the rule's idling: the main looper runs one task at a time until the
            // count is stored, so a newer local change comes before the push's answer.
            quickAdd.config[SemanticsActions.OnClick].action!!.invoke()
            // Pumps the main looper by hand until the local count reads 3 or 10 s pass. It runs
            // one task when work is queued and sleeps 2 ms when idle.
            val looper = shadowOf(Looper.getMainLooper())
            val until = System.currentTimeMillis() + 10_000
            while (tab.players().single().thefts != 3 && System.currentTimeMillis() < until) {
                if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
            }
            // Writes 5 locally right after 3 is stored, before the looper is left to run the rest.
            runBlocking { tab.container.playerRepository.update(tab.players().single().copy(thefts = 5)) }
            val settled = System.currentTimeMillis() + 1_000
            tab.waitFor { System.currentTimeMillis() > settled }
            // The push's late answer must not roll the device back: the local count stays 5 and
            // the server holds the pushed 3.
            assertEquals(5 to listOf(3), tab.players().single().thefts to tab.serverThefts(key))
        }
    }

    @Test
    fun swipeAsksAndConfirmingDeletesPlayerAndHistory() {
        val echo = tab.player("e-1", "Echo", 4)
        tab.reset(echo, tab.player("f-1", "Foxtrot", 1))
        runBlocking { tab.container.theftLogRepository.record(echo, 4, "quick") }
        tab.open {
            tab.waitForText("Echo")
            // Drags from the right edge to 600 px past the left edge, far enough to open the
            // delete prompt.
            compose.onNodeWithText("Echo").performTouchInput { swipeLeft(startX = right, endX = left - 600f) }
            tab.waitForText(tab.s(R.string.delete_title))
            compose.onNode(hasText(tab.s(R.string.action_delete)) and hasClickAction()).performClick()
            // Echo and its logged event must both be gone, with only Foxtrot left.
            tab.waitFor { tab.players().map { it.id } == listOf("f-1") && tab.events().none { it.playerId == "e-1" } }
            tab.waitForText(tab.s(R.string.delete_success))
        }
    }

    @Test
    fun syncConflictShowsDialogAndEachChoiceSettlesIt() {
        // Three players give three conflicts, one for each choice tested below.
        tab.reset(tab.player("q-1", "Quebec", 1), tab.player("r-1", "Romeo", 1), tab.player("s-1", "Sierra", 1))
        val c = tab.container
        // Both sides change every player after the last sync: the server to 10 thefts, this device to 20.
        val key = runBlocking {
            // Creating the workspace and syncing gives each player a remoteId on the server, which
            // the updates below use.
            val workspace = c.syncManager.createWorkspace()
            val outcome = c.syncManager.sync(workspace.key)
            c.settingsRepository.setServerApiKey(workspace.key)
            c.settingsRepository.setServerWorkspace(outcome.workspaceId, outcome.workspaceExpiresAt, outcome.workspaceIsLegacy)
            // The 20 ms sleeps keep lastSyncAt strictly after the sync, and both edits strictly
            // after lastSyncAt, so each side counts as changed since the sync.
            Thread.sleep(20)
            c.settingsRepository.setLastSyncAt(System.currentTimeMillis())
            Thread.sleep(20)
            for (p in c.playerRepository.getAll()) {
                c.apiClient.updatePlayer(workspace.key, p.remoteId!!, p.copy(thefts = 10))
                // The local edit is also stamped 50 ms in the future, keeping it clear of
                // lastSyncAt.
                c.playerRepository.update(p.copy(thefts = 20, lastUpdated = System.currentTimeMillis() + 50))
            }
            workspace.key
        }
        fun server(remoteId: String) = runBlocking { c.apiClient.fetchPlayers(key) }.single { it.id == remoteId }
        fun local(remoteId: String) = tab.players().single { it.remoteId == remoteId }
        // Reads the id of the conflict at the head of the pending list, then taps the choice. It
        // waits until that id leaves the list and returns the id for the checks.
        fun choose(label: Int): String {
            val shown = c.syncManager.pendingConflicts.value.first().server.id
            compose.onNode(hasText(tab.s(label)) and hasClickAction()).performClick()
            tab.waitFor { c.syncManager.pendingConflicts.value.none { it.server.id == shown } }
            return shown
        }
        tab.open {
            tab.waitForText("Quebec")
            // Pull to refresh runs the sync.
            compose.onNodeWithText("Quebec").performTouchInput { swipeDown(startY = top, endY = top + 1500f) }
            tab.waitForText(tab.s(R.string.conflict_title))
            assertEquals(3, c.syncManager.pendingConflicts.value.size)

            val kept = choose(R.string.conflict_keep_local)
            // Keep local pushes the device's 20 to the server.
            tab.waitFor { server(kept).theftCount == 20 }
            assertEquals(20, local(kept).thefts)

            val taken = choose(R.string.conflict_use_server)
            // Use server pulls the server's 10 into the local row.
            tab.waitFor { local(taken).thefts == 10 }

            val later = choose(R.string.conflict_later)
            tab.waitFor { compose.onAllNodes(hasText(tab.s(R.string.conflict_title))).fetchSemanticsNodes().isEmpty() }
            // Later closes the dialog and changes neither side: local is still 20 and the server
            // still 10.
            assertEquals(20 to 10, local(later).thefts to server(later).theftCount)
        }
    }

    @Test
    fun shareHandsCsvOfPlayersToChooser() {
        // With no players, the first tap on share shows the empty-export message instead of a
        // chooser.
        tab.reset()
        tab.open {
            val share = compose.onNodeWithContentDescription(tab.s(R.string.cd_export))
            share.performClick()
            tab.waitForText(tab.s(R.string.export_empty))

            runBlocking {
                // The comma in "Golf, Jr" makes the CSV quote that field, as the line check below
                // expects.
                tab.container.playerRepository.add(tab.player("g-1", "Golf, Jr", 7, PlayerRole.DEPUTY))
                tab.container.playerRepository.add(tab.player("h-1", "Hotel", 3))
            }
            tab.waitForText("Hotel")
            share.performClick()
            compose.waitForIdle()
            val chooser = shadowOf(tab.app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("text/csv", send.type)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The FileProvider's "exports" root is cacheDir/exports/.
            assertEquals("com.zentanor.app.fileprovider", uri.authority)
            val lines = File(tab.app.cacheDir, uri.path!!).readLines()
            assertEquals(
                listOf(R.string.csv_header_id, R.string.csv_header_nickname, R.string.csv_header_role,
                    R.string.csv_header_thefts, R.string.csv_header_updated).joinToString(",") { tab.s(it) },
                lines[0],
            )
            // One header line plus one line per player.
            assertEquals(3, lines.size)
            // Role is written as its localized name, and the row continues past thefts into the
            // updated column.
            assertTrue(lines.any { it.startsWith("g-1,\"Golf, Jr\",${tab.s(R.string.role_deputy)},7,") })
            assertTrue(lines.any { it.startsWith("h-1,Hotel,${tab.s(R.string.role_player)},3,") })
        }
    }
}
