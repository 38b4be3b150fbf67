/*
 * Drives the Settings tab's server cards through SettingsTab against a StubServer held as a class
 * rule, so one instance serves every test of the class. Each test first creates one or two
 * workspaces on that server through the container's managers, resets local players and settings
 * with tab.reset, and only then opens the app with tab.open. Inside that block it types and taps
 * as a user would. It checks three things: the text on screen, the AppSettings the taps stored,
 * and, where it matters, what the server itself now holds.
 */
package com.zentanor.app.ui.screens.settings

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zentanor.app.R
import com.zentanor.app.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 9 (J11, J13, J14): the Settings tab's server cards against the stub team server. */
@RunWith(RobolectricTestRunner::class)
// Wider than Robolectric's default 320dp, a dialog holding a text field never gets idle
// (robolectric/robolectric#8460); the key, team and recovery dialogs hold text fields.
@Config(qualifiers = "w320dp-h914dp")
class SettingsSyncTest {

    /**
     * The empty rule launches no activity; tab.open starts MainActivity itself, so the rule only
     * finds and drives whatever composition that launch produces.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * SettingsTab gets the same rule, so its helpers query the composition this test asserts on.
     */
    private val tab = SettingsTab(compose)

    companion object {
        // JUnit needs a public static field for a class rule, which @JvmField on a companion
        // property gives.
        @ClassRule @JvmField
        val server = StubServer()
    }

    /**
     * Blocks the test thread until the workspace exists; the returned key and workspaceId seed the
     * test.
     */
    private fun workspace() = runBlocking { tab.container.syncManager.createWorkspace() }

    @Test
    fun saveAndCheckSyncNowAndCreateKey() {
        val ws = workspace()
        // Key and workspace stay at their empty defaults here, so the Save card starts empty and
        // the test types the key itself.
        tab.reset(players = arrayOf(tab.player("p-1", "Alpha", 3), tab.player("p-2", "Bravo", 1)))
        tab.open {
            // Save and check: the key and its workspace are stored, the check is reported.
            tab.scrollTo(tab.s(R.string.settings_sync_save))
            // onNode fails unless exactly one editable node matches, so the key field must be the
            // only text field in the composition at this point.
            compose.onNode(hasSetTextAction()).performTextInput(ws.key)
            tab.click(tab.s(R.string.settings_sync_save))
            // The stored workspace id appears only after the save has asked the server, so the
            // test waits on settings rather than reading them at once.
            tab.waitFor { tab.settings().serverWorkspaceId == ws.workspaceId }
            assertEquals(ws.key, tab.settings().serverApiKey)
            tab.waitForText(tab.s(R.string.settings_sync_key_ok))

            // Sync now pushes both local players and reports the counts.
            tab.click(tab.s(R.string.settings_sync_now))
            // The expected text is formatted from the same resource with 2 and 2, so a change in
            // either count fails the wait.
            tab.waitForText(tab.s(R.string.settings_sync_success, 2, 2))
            // reset set lastSyncAt to 0, so any positive value shows the sync stored its time.
            assertTrue(tab.settings().lastSyncAt > 0)

            // Creating a key while one is stored asks first, then stores a new key and workspace.
            tab.click(tab.s(R.string.settings_sync_create))
            // The confirming button has the same label as the card's button, hence the match
            // limited to the dialog.
            tab.dialogButton(tab.s(R.string.settings_sync_create)).performClick()
            // A non-blank id that differs from ws.workspaceId shows a new workspace was stored,
            // not the old one kept.
            tab.waitFor { tab.settings().serverWorkspaceId.let { it.isNotBlank() && it != ws.workspaceId } }
            val created = tab.settings()
            assertNotEquals(ws.key, created.serverApiKey)
            tab.waitForText(created.serverApiKey)
            // The title may match more than one node, so only the first is checked for display.
            compose.onAllNodesWithText(tab.s(R.string.settings_key_created_title)).onFirst().assertIsDisplayed()
        }
    }

    @Test
    fun teamKeysListCreateAndRevoke() {
        val ws = workspace()
        // The owner key from createWorkspace is stored up front, so the team card can load without
        // typing.
        tab.reset(ws.key, ws.workspaceId)
        tab.open {
            tab.click(tab.s(R.string.settings_team_title))
            tab.waitForText(tab.s(R.string.settings_team_current))

            tab.click(tab.s(R.string.settings_team_add))
            // Limited to the dialog so the sync key field behind it is not matched as well.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Deputy")
            tab.dialogButton(tab.s(R.string.settings_team_role_viewer)).performClick()
            tab.dialogButton(tab.s(R.string.settings_team_create)).performClick()
            tab.waitForText(tab.s(R.string.settings_team_key_created_message))
            tab.dialogButton(tab.s(R.string.settings_key_close)).performClick()
            // A lambda, so each call fetches the server's list afresh, once after creating and
            // once after revoking.
            val keys = { runBlocking { tab.container.syncManager.fetchTeamKeys(ws.key).keys } }
            // single fails on zero or several keys labelled Deputy.
            assertEquals("viewer", keys().single { it.label == "Deputy" }.role)
            tab.waitForText("Deputy")

            // Only the other key has a revoke button; revoking asks first.
            tab.click(tab.s(R.string.settings_team_revoke))
            tab.dialogButton(tab.s(R.string.settings_team_revoke)).performClick()
            tab.waitForText(tab.s(R.string.settings_team_revoked))
            assertTrue(keys().none { it.label == "Deputy" })
            // The list refreshes asynchronously, so the test waits for the label to leave the
            // screen.
            tab.waitFor { compose.onAllNodes(hasText("Deputy")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun checkedEditorKeySeesOwnerOnlyNotice() {
        // The editor key is made straight through the API client and reset stores no key, so
        // typing this key is the only way in.
        val editor = runBlocking { tab.container.apiClient.createTeamKey(workspace().key, "Editor", "editor") }
        tab.reset()
        tab.open {
            tab.scrollTo(tab.s(R.string.settings_sync_save))
            compose.onNode(hasSetTextAction()).performTextInput(editor.key)
            tab.click(tab.s(R.string.settings_sync_save))
            tab.waitForText(tab.s(R.string.settings_sync_key_ok))
            tab.click(tab.s(R.string.settings_team_title))
            tab.waitForText(tab.s(R.string.settings_team_owner_only))
            compose.onNode(hasText(tab.s(R.string.settings_team_add))).assertDoesNotExist()
        }
    }

    @Test
    fun recoveryCodeIsCreatedAndRestoresTheWorkspace() {
        val ws = workspace()
        tab.reset(ws.key, ws.workspaceId)
        tab.open {
            tab.scrollTo(tab.s(R.string.settings_recovery_create))
            tab.waitForText(tab.s(R.string.settings_recovery_missing))
            // The screen shows a status not yet loaded as missing: let the status requests answer
            // first, as they do before a person can tap, or a late "no code" overwrites the new one.
            val loaded = System.currentTimeMillis() + 1_000
            // waitFor advances the main looper on every poll, so this one-second wait keeps
            // running queued work rather than sleeping.
            tab.waitFor { System.currentTimeMillis() > loaded }
            tab.click(tab.s(R.string.settings_recovery_create))
            tab.waitForText(tab.s(R.string.settings_recovery_created_message))
            tab.dialogButton(tab.s(R.string.settings_recovery_copy)).performClick()
            val clipboard = tab.app.getSystemService(ClipboardManager::class.java)!!
            // Copying to the clipboard is the only way the test learns the generated code.
            val code = clipboard.primaryClip!!.getItemAt(0).text.toString()
            tab.dialogButton(tab.s(R.string.settings_key_close)).performClick()
            tab.waitForText(tab.s(R.string.settings_recovery_exists))

            // On a "new device" without a key, the code brings the workspace back and syncs.
            runBlocking { tab.container.settingsRepository.setServerApiKey("") }
            tab.click(tab.s(R.string.settings_recovery_restore))
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(code)
            tab.dialogButton(tab.s(R.string.settings_recovery_restore)).performClick()
            tab.waitForText(tab.s(R.string.settings_recovery_restored))
            tab.waitFor { tab.settings().serverApiKey.isNotBlank() }
            assertEquals(ws.workspaceId, tab.settings().serverWorkspaceId)
            // No players were added by reset, so the sync after restoring reports 0 and 0.
            tab.waitForText(tab.s(R.string.settings_sync_success, 0, 0))
        }
    }

    @Test
    fun recoveryCodeOfAnotherWorkspaceTakesThisDevicesPlayersAlong() {
        val other = workspace()
        val code = runBlocking { tab.container.syncManager.createRecoveryCode(other.key) }
        val ws = workspace()
        tab.reset(ws.key, ws.workspaceId, tab.player("p-1", "Alpha", 3))
        runBlocking {
            // Alpha is pushed to ws and lastSyncAt is set to now, so the device starts as already
            // synced to ws.
            tab.container.syncManager.sync(ws.key, 0L, ws.workspaceId)
            tab.container.settingsRepository.setLastSyncAt(System.currentTimeMillis())
        }
        tab.open {
            tab.click(tab.s(R.string.settings_recovery_restore))
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(code)
            tab.dialogButton(tab.s(R.string.settings_recovery_restore)).performClick()
            // 1 and 1: the single local player, Alpha, is carried into the restored workspace.
            tab.waitForText(tab.s(R.string.settings_sync_success, 1, 1))
            assertEquals(other.workspaceId, tab.settings().serverWorkspaceId)
            // Read with other.key, so Alpha must now be stored under the other workspace.
            assertEquals(listOf("Alpha"), runBlocking { tab.container.apiClient.fetchPlayers(other.key) }.map { it.nickname })
        }
    }
}
