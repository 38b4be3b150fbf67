/*
 * Helps the players and edit tests drive the app through a ComposeTestRule. reset clears and seeds
 * the shared container, and open launches MainActivity from its launcher intent and switches to
 * the Players tab. waitFor polls while moving the main looper forward. players, events and
 * serverThefts block with runBlocking on the repositories and API client, and reset is meant to
 * run before open in each test.
 */
package com.zentanor.app.ui.screens.players

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentanor.app.MainActivity
import com.zentanor.app.R
import com.zentanor.app.ZentaNorApp
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRole
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs the app as a user does: launcher start, then the Players tab. Shared by the players and edit tests. */
internal class PlayersTab(private val compose: ComposeTestRule) {
    /**
     * The application instance from the test environment; the container and the strings are read
     * from it.
     */
    val app: ZentaNorApp = ApplicationProvider.getApplicationContext()
    val container get() = app.container

    fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** The container's database and settings outlive one test, so each test starts from a clean state. */
    fun reset(vararg players: Player) = runBlocking {
        com.zentanor.app.ui.screens.dashboard.resetFileProviderRoots()
        container.playerRepository.getAll().forEach { container.playerRepository.delete(it.id) }
        container.theftLogRepository.clearAll()
        // Each setting a test may change is put back: server key, workspace and last sync are
        // cleared, the sort goes to thefts descending, the role filter is cleared and auto sync is
        // on.
        with(container.settingsRepository) {
            setServerApiKey("")
            clearServerWorkspace()
            setLastSyncAt(0L)
            setPlayersSort(PlayersSort.THEFTS_DESC.name)
            setPlayersRoleFilter("")
            setAutoSyncEnabled(true)
        }
        // Players are added only after the clearing, so just the given players exist.
        players.forEach { container.playerRepository.add(it) }
    }

    /** A new workspace on the stand-in server, this device's players synced to it and its key stored. */
    fun syncedKey(): String = runBlocking {
        val workspace = container.syncManager.createWorkspace()
        // Syncing before the key is stored gives each player its remoteId on the server.
        container.syncManager.sync(workspace.key)
        container.settingsRepository.setServerApiKey(workspace.key)
        workspace.key
    }

    fun serverThefts(key: String) = runBlocking { container.apiClient.fetchPlayers(key) }.map { it.theftCount }

    /**
     * The defaults give an ordinary player updated now; a small updated value, such as 1_000L,
     * makes the player stale.
     */
    fun player(id: String, nick: String, thefts: Int, role: PlayerRole = PlayerRole.PLAYER, updated: Long = System.currentTimeMillis()) =
        Player(id = id, nickname = nick, role = role.storageKey, thefts = thefts, lastUpdated = updated)

    fun open(block: (ActivityScenario<MainActivity>) -> Unit) {
        // Starts from the package's launcher intent, the same intent a launcher would send.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // use closes the scenario when the block returns, so each open is a separate app start.
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitForIdle()
            // Also requiring the Tab role keeps other text that reads Players from being tapped.
            compose.onNode(
                hasText(s(R.string.tab_players)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab),
            ).performClick()
            compose.waitForIdle()
            block(scenario)
        }
    }

    /** Waits for work on Room's threads and for the main looper's delayed tasks (debounce, snackbars). */
    fun waitFor(condition: () -> Boolean) = try {
        // Each poll first runs the main looper 100 ms ahead, so debounces and snackbar timeouts
        // fire while waiting, and then rechecks the condition, for at most 10 s.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }
    } catch (e: ComposeTimeoutException) {
        // On timeout, fails with every root's semantics config and printed tree, keeping the
        // timeout as the cause.
        throw AssertionError(compose.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("\n") { it.config.toString() } + "\n" +
            compose.onAllNodes(isRoot()).let { roots -> (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() } }, e)
    }

    fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun players(): List<Player> = runBlocking { container.playerRepository.getAll() }

    fun events() = runBlocking { container.theftLogRepository.all.first() }
}
