/*
 * Drives the add and edit player screen inside the running app. PlayersTab seeds the database,
 * launches the activity from its launcher intent, and reads players and theft events back. Each
 * test calls reset first, then acts inside open's block and checks both the screen and the
 * repositories. The server class rule is shared by every test in the class, so the save and avatar
 * tests can create workspaces on it. Saving always goes through save, which waits for the id check
 * before clicking.
 */
package com.zentanor.app.ui.screens.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zentanor.app.R
import com.zentanor.app.StubServer
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.ui.screens.players.PlayersTab
import java.io.File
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

/** Issue 6 (J6, J7): add and edit a player from the Players tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class PlayerEditScreenTest {

    /**
     * An empty rule launches no activity: PlayersTab.open starts MainActivity itself, and this
     * rule only finds and drives its nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val tab = PlayersTab(compose)

    companion object {
        // JvmField exposes the companion's property as a static field, which JUnit needs to apply
        // a ClassRule once around all tests.
        @ClassRule @JvmField
        val server = StubServer()
    }

    /**
     * Matches an editable node whose text includes the label string, so one call reaches a form
     * field by its label.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(tab.s(label)))
    private fun button(label: Int) = compose.onNode(hasText(tab.s(label)) and hasClickAction())
    private fun save() {
        // The id check runs after a debounce; Save is enabled once it is done.
        tab.waitFor { compose.onAllNodes(hasText(tab.s(R.string.action_save)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        button(R.string.action_save).performScrollTo().performClick()
    }

    @Test
    fun takenIdShowsErrorAndFreeIdSavesBackToPlayers() {
        tab.reset(tab.player("taken-1", "Kilo", 1))
        tab.open {
            compose.onNodeWithContentDescription(tab.s(R.string.cd_add_player)).performClick()
            tab.waitForText(tab.s(R.string.edit_title_new))
            field(R.string.player_nickname_label).performTextInput("Lima")
            // Typing the id that reset stored for Kilo must raise the taken-id error and keep Save
            // disabled.
            field(R.string.player_id_label).performTextInput("taken-1")
            field(R.string.player_thefts_label).performTextReplacement("4")
            tab.waitForText(tab.s(R.string.error_id_taken))
            compose.onNode(hasText(tab.s(R.string.action_save)) and isEnabled()).assertDoesNotExist()

            // The replacement id contains a space, and the lookup below checks that it is stored
            // exactly as typed.
            field(R.string.player_id_label).performTextReplacement("free 1")
            save()
            tab.waitForText(tab.s(R.string.save_success))
            tab.waitForText("Lima")
            val lima = tab.players().single { it.id == "free 1" }
            // Role is PLAYER because the test never picks one, and the thefts field's "4" becomes
            // the stored count.
            assertEquals(listOf("Lima", PlayerRole.PLAYER.storageKey, "4"), listOf(lima.nickname, lima.role, "${lima.thefts}"))
        }
    }

    @Test
    fun editLogsEditEventAndRenamesHistory() {
        // An id with a space, ?, & and % must survive the edit route's query argument.
        val mike = tab.player("m 1?&x%41", "Mike", 3)
        tab.reset(mike)
        // One quick event of +3 exists before the edit, still carrying the old nickname Mike.
        runBlocking { tab.container.theftLogRepository.record(mike, 3, "quick") }
        tab.open {
            tab.waitForText("Mike")
            compose.onNodeWithText("Mike").performClick()
            tab.waitForText(tab.s(R.string.edit_title_edit))
            // Seeing the full id here shows it came through the route's query argument intact.
            tab.waitForText("m 1?&x%41")
            field(R.string.player_nickname_label).performTextReplacement("Mikey")
            field(R.string.player_thefts_label).performTextReplacement("7")
            save()
            tab.waitForText(tab.s(R.string.save_success))
            tab.waitFor { tab.players().single().nickname == "Mikey" }
            assertEquals(7, tab.players().single().thefts)
            val events = tab.events()
            // Raising thefts from 3 to 7 must log an edit event with delta 4 and thefts-after 7.
            assertTrue(events.any { it.source == "edit" && it.delta == 4 && it.theftsAfter == 7 })
            // This check includes the older quick event, so renaming to Mikey must also rewrite
            // the nickname on past events.
            assertTrue(events.all { it.nickname == "Mikey" })
        }
    }

    @Test
    fun saveWithKeyReachesServerAtOnce() {
        tab.reset(tab.player("s-1", "Sierra", 2))
        // Created before launch, so the app starts with a workspace key already stored and Sierra
        // already on the server.
        val key = tab.syncedKey()
        tab.open {
            tab.waitForText("Sierra")
            compose.onNodeWithText("Sierra").performClick()
            tab.waitForText(tab.s(R.string.edit_title_edit))
            field(R.string.player_thefts_label).performTextReplacement("5")
            save()
            tab.waitForText(tab.s(R.string.save_success))
            // Checked once, with no waiting, right after the success message: the pushed 5 must
            // already be on the server by then.
            assertEquals(listOf(5), tab.serverThefts(key))
        }
    }

    @Test
    fun deleteFromEditScreenAsksAndDeletes() {
        val nov = tab.player("n-1", "November", 2)
        tab.reset(nov, tab.player("o-1", "Oscar", 1))
        // November gets an event, so the delete can be checked to remove its history as well as
        // the player.
        runBlocking { tab.container.theftLogRepository.record(nov, 2, "quick") }
        tab.open {
            tab.waitForText("November")
            compose.onNodeWithText("November").performClick()
            tab.waitForText(tab.s(R.string.edit_title_edit))
            compose.onNodeWithContentDescription(tab.s(R.string.action_delete)).performClick()
            tab.waitForText(tab.s(R.string.delete_title))
            button(R.string.action_delete).performClick()
            tab.waitForText(tab.s(R.string.delete_success))
            assertEquals(listOf("o-1"), tab.players().map { it.id })
            assertTrue(tab.events().none { it.playerId == "n-1" })
        }
    }

    @Test
    fun avatarUploadAgainstServerSetsAvatarUrlAndWithoutKeyAsksForServer() {
        tab.reset(tab.player("p-1", "Papa", 1))
        // A few bytes written to the cache directory become the file the picker hands back.
        val picked = File(tab.app.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)) }
        tab.open { scenario ->
            tab.waitForText("Papa")
            compose.onNodeWithText("Papa").performClick()
            tab.waitForText(tab.s(R.string.edit_title_edit))
            // Taps the upload button and lets compose settle so the launch request is recorded. It
            // then answers that request with RESULT_OK and the file's Uri.
            fun pick() {
                button(R.string.avatar_upload_photo).performClick()
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val request = shadowOf(activity).nextStartedActivityForResult
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
                }
            }
            pick()
            // With no server key stored, the upload is refused with a message asking for a server.
            tab.waitForText(tab.s(R.string.avatar_server_required))
            // Moves the compose clock on so the first snackbar is gone before the second pick.
            compose.mainClock.advanceTimeBy(5_000)

            runBlocking {
                // Stores the key of a newly created workspace, so the second pick has a server to
                // upload to.
                tab.container.settingsRepository.setServerApiKey(tab.container.syncManager.createWorkspace().key)
            }
            pick()
            tab.waitForText(tab.s(R.string.avatar_uploaded))
            // The snackbar covers Save until it times out.
            compose.mainClock.advanceTimeBy(5_000)
            save()
            tab.waitForText(tab.s(R.string.save_success))
            val url = tab.players().single().avatarUrl
            // The URL itself is the failure message, so a failing run shows what was saved.
            assertTrue(url, url!!.startsWith("http"))
        }
    }
}
