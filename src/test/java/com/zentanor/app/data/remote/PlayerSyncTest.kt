/*
 * Runs PlayerSyncManager end to end against the team server started by the StubServer class rule.
 * Device A is the app's own container; device B is a second PlayerRepository over an in-memory
 * Room database with its own WpApiClient. The tests cover two-way sync, conflict resolution,
 * viewer and owner key rights, recovery codes and avatar upload, asserting the returned outcomes
 * and the HTTP status codes carried by ApiException.
 */
package com.zentanor.app.data.remote

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zentanor.app.StubServer
import com.zentanor.app.ZentaNorApp
import com.zentanor.app.data.AppDatabase
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRepository
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.ui.components.AvatarPhotoCache
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Issue 3 (J8, J11-J14): PlayerSyncManager against the stub team server. Device A is the app's own
 * container; device B is a second install with its own (in-memory) database.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerSyncTest {

    /**
     * As a class rule the server starts once for the whole class and serves every test in it.
     */
    companion object {
        @ClassRule @JvmField
        val server = StubServer()
    }

    private val app: ZentaNorApp = ApplicationProvider.getApplicationContext()
    private val aRepo = app.container.playerRepository
    private val aSync = app.container.syncManager
    /**
     * B's database lives in memory only, so each test starts with an empty device B.
     */
    private val bDb = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val bRepo = PlayerRepository(bDb.playerDao())
    /**
     * B shares only the server with A, so anything it learns about A's players arrives through
     * sync.
     */
    private val bSync = PlayerSyncManager(bRepo, WpApiClient())

    /** The app's database outlives one test. */
    @Before
    fun clean() = runBlocking { aRepo.getAll().forEach { aRepo.delete(it.id) } }

    /**
     * Closes the in-memory database built for this test instance.
     */
    @After
    fun close() = bDb.close()

    /**
     * Every test player starts with the PLAYER role and lastUpdated set to now.
     */
    private fun player(id: String, nick: String, thefts: Int) =
        Player(id, nick, PlayerRole.PLAYER.storageKey, thefts, System.currentTimeMillis())

    /**
     * Sorting by id gives a stable order, e.g. [Alpha to 4, Bravo to 5], for list comparisons.
     */
    private suspend fun PlayerRepository.thefts() = getAll().sortedBy { it.id }.map { it.nickname to it.thefts }

    /** The HTTP status of the ApiException [block] throws, or -1 when it succeeds. */
    private suspend fun status(block: suspend () -> Unit): Int =
        try { block(); -1 } catch (e: ApiException) { e.statusCode }

    @Test
    fun twoDevicesExchangePlayersBothWays() = runBlocking<Unit> {
        val ws = aSync.createWorkspace()
        val bKey = aSync.createTeamKey(ws.key, "Phone B", "editor").key
        aRepo.add(player("111", "Alpha", 3))
        // Time 0 and an empty workspace ID sync as a device that never synced, and the outcome
        // then reports workspaceChanged.
        val first = aSync.sync(ws.key, 0L, "")
        assertTrue(first.canEdit && first.workspaceChanged)
        assertEquals(1, first.pushed)
        // Taken after the first sync and passed as the since-time of A's later syncs.
        val baseline = System.currentTimeMillis()

        bRepo.add(player("222", "Bravo", 5))
        val second = bSync.sync(bKey, 0L, "")
        assertEquals(ws.workspaceId, second.workspaceId)
        // B ends with two players, Alpha pulled from the server plus its own Bravo, and pushed one
        // of them.
        assertEquals(2 to 1, second.playerCount to second.pushed)

        // B's edit and delete reach the server at once and A on its next sync.
        bRepo.update(bSync.pushPlayer(bKey, bRepo.get("111")!!.copy(thefts = 4)))
        // A picks up Alpha at 4 and Bravo at 5 from the server.
        aSync.sync(ws.key, baseline, ws.workspaceId)
        assertEquals(listOf("Alpha" to 4, "Bravo" to 5), aRepo.thefts())
        bSync.pushDelete(bKey, bRepo.get("222")!!.remoteId!!)
        // After B's delete the server holds only Alpha, so A's sync counts one player and drops
        // Bravo locally.
        assertEquals(1, aSync.sync(ws.key, baseline, ws.workspaceId).playerCount)
        assertNull(aRepo.get("222"))
    }

    @Test
    fun conflictIsSettledByKeepMineOrTakeServer() = runBlocking<Unit> {
        val ws = aSync.createWorkspace()
        val bKey = aSync.createTeamKey(ws.key, "Phone B", "editor").key
        aRepo.add(player("111", "Alpha", 1))
        aRepo.add(player("222", "Bravo", 1))
        aSync.sync(ws.key, 0L, "")
        bSync.sync(bKey, 0L, "")
        val baseline = System.currentTimeMillis()
        // The pause puts the edits below strictly after baseline on the millisecond clock.
        Thread.sleep(5)

        // Both sides change both players since the last sync; A's edits are the later ones.
        for (id in listOf("111", "222")) bRepo.update(bSync.pushPlayer(bKey, bRepo.get(id)!!.copy(thefts = 7)))
        // Ten seconds ahead, so A's local edits are newer than anything B pushed.
        val later = System.currentTimeMillis() + 10_000
        for (id in listOf("111", "222")) aRepo.update(aRepo.get(id)!!.copy(thefts = 2, lastUpdated = later))
        val outcome = aSync.sync(ws.key, baseline, ws.workspaceId)
        // Both conflicts are reported and kept in pendingConflicts, while A's local values stay at
        // 2 until each one is resolved.
        assertEquals(2, outcome.conflicts.size)
        assertEquals(2, aSync.pendingConflicts.value.size)
        assertEquals(listOf("Alpha" to 2, "Bravo" to 2), aRepo.thefts())

        // Sorting by local id makes mine Alpha (111) and theirs Bravo (222).
        val (mine, theirs) = outcome.conflicts.sortedBy { it.local.id }
        aSync.resolveConflict(ws.key, mine, keepLocal = true)
        aSync.resolveConflict(ws.key, theirs, keepLocal = false)
        assertTrue(aSync.pendingConflicts.value.isEmpty())
        // Keeping local leaves Alpha at 2; taking the server's version gives Bravo B's 7.
        assertEquals(listOf("Alpha" to 2, "Bravo" to 7), aRepo.thefts())
        // A full pull from time 0 shows what A's resolution left on the server.
        bSync.sync(bKey, 0L, ws.workspaceId)
        assertEquals(listOf("Alpha" to 2, "Bravo" to 7), bRepo.thefts())
    }

    @Test
    fun viewerKeyPullsButCannotPush() = runBlocking<Unit> {
        val ws = aSync.createWorkspace()
        val viewer = aSync.createTeamKey(ws.key, "Guest", "viewer").key
        aRepo.add(player("111", "Alpha", 3))
        aSync.sync(ws.key, 0L, "")

        bRepo.add(player("333", "Charlie", 1))
        val outcome = bSync.sync(viewer, 0L, "")
        // A viewer key gives canEdit false, so nothing is pushed: Alpha is pulled, while Charlie
        // stays local without a remoteId.
        assertFalse(outcome.canEdit)
        assertEquals(0, outcome.pushed)
        assertEquals(listOf("Alpha" to 3, "Charlie" to 1), bRepo.thefts())
        assertNull(bRepo.get("333")!!.remoteId)

        // status turns the ApiException into its code; the manager's push for the viewer is
        // refused with 403.
        assertEquals(403, status { bSync.pushPlayer(viewer, bRepo.get("333")!!) })
        // The server refuses the viewer's writes on its own too.
        assertEquals(403, status { WpApiClient().createPlayer(viewer, bRepo.get("333")!!) })
        // The server's list, read with the owner key, still holds only Alpha.
        assertEquals(listOf("Alpha"), WpApiClient().fetchPlayers(ws.key).map { it.nickname })
    }

    @Test
    fun ownerCreatesListsAndRevokesTeamKeys() = runBlocking<Unit> {
        val ws = aSync.createWorkspace()
        val owner = aSync.validateKey(ws.key)
        // The key returned by createWorkspace is the owner key and may manage keys.
        assertTrue(owner.canManage && owner.keyRole == "owner" && owner.workspaceId == ws.workspaceId)
        assertTrue(owner.expiresAt > System.currentTimeMillis() && !owner.isLegacy)

        val created = aSync.createTeamKey(ws.key, "Phone B", "editor")
        assertEquals("Phone B" to "editor", created.label to created.role)
        val list = aSync.fetchTeamKeys(ws.key)
        val current = list.keys.single { it.isCurrent }
        assertEquals(list.currentKeyId to "owner", current.id to current.role)
        assertTrue(current.createdAt > 0 && current.lastUsedAt > 0)
        // A key that has never been used reports lastUsedAt 0.
        assertEquals(0L, list.keys.single { it.id == created.id }.lastUsedAt)

        // Only the owner manages keys.
        assertFalse(aSync.validateKey(created.key).canManage)
        // A non-owner key gets 403 when listing keys.
        assertEquals(403, status { aSync.fetchTeamKeys(created.key) })
        aSync.revokeTeamKey(ws.key, created.id)
        assertEquals(listOf(current.id), aSync.fetchTeamKeys(ws.key).keys.map { it.id })
        // After revocation only the owner key is listed, and the revoked key is refused with 401.
        assertEquals(401, status { aSync.validateKey(created.key) })
    }

    @Test
    fun recoveryCodeRestoresTheWorkspace() = runBlocking<Unit> {
        val ws = aSync.createWorkspace()
        aRepo.add(player("111", "Alpha", 3))
        aSync.sync(ws.key, 0L, "")
        assertFalse(aSync.hasRecoveryCode(ws.key))
        val code = aSync.createRecoveryCode(ws.key)
        assertTrue(aSync.hasRecoveryCode(ws.key))

        // The code is still accepted in upper case with surrounding spaces.
        val restored = bSync.restoreWithRecoveryCode("  ${code.uppercase()} ")
        assertEquals(ws.workspaceId, restored.workspaceId)
        bSync.sync(restored.key, 0L, "")
        assertEquals(listOf("Alpha" to 3), bRepo.thefts())
        // A code restores once.
        assertFalse(aSync.hasRecoveryCode(ws.key))
        // A second restore with the same code returns 404.
        assertEquals(404, status { bSync.restoreWithRecoveryCode(code) })
    }

    @Test
    fun uploadedAvatarUrlLoads() = runBlocking<Unit> {
        val ws = aSync.createWorkspace()
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
        )
        // The image goes up as a data URL and must come back byte for byte from the returned URL.
        val url = aSync.uploadAvatar(ws.key, "data:image/png;base64," + Base64.getEncoder().encodeToString(png))
        assertTrue(url, url.startsWith(server.stub.baseUrl + "/"))
        assertArrayEquals(png, URL(url).readBytes())
        // AvatarPhotoCache.load with the workspace key returns a result for the uploaded URL.
        assertNotNull(AvatarPhotoCache.load(url, ws.key))
    }
}
