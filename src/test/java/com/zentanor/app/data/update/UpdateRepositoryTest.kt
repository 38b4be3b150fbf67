/*
 * Tests UpdateRepository's release check against the release served by the StubServer class rule,
 * which each test sets through server.stub.setRelease relative to BuildConfig.VERSION_CODE. One
 * test restarts the app to see the start-up check open its dialog and follow its link. The others
 * cover an equal version, a dismissed version and an unreachable server. tearDown puts the
 * dismissed version and the served release back, so later tests find nothing newer.
 */
package com.zentanor.app.data.update

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentanor.app.BuildConfig
import com.zentanor.app.MainActivity
import com.zentanor.app.R
import com.zentanor.app.StubServer
import com.zentanor.app.ZentaNorApp
import com.zentanor.app.data.remote.WpApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J19: the release check against the stub's /api/app/release. */
@RunWith(RobolectricTestRunner::class)
class UpdateRepositoryTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The same application object, and so the same container and settings, is used by the app
     * under test.
     */
    private val app = ApplicationProvider.getApplicationContext<ZentaNorApp>()

    @After
    fun tearDown() {
        // 0 clears any dismissed version a test stored.
        runBlocking { app.container.settingsRepository.setDismissedUpdateVersion(0) }
        // The next test's app start then finds nothing newer.
        server.stub.setRelease(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
    }

    @Test
    fun newerReleaseIsOfferedAndTheStartCheckOpensItsDialog() {
        // One code above the installed build, so the release counts as newer.
        server.stub.setRelease(BuildConfig.VERSION_CODE + 1, "9.9.9")
        // Own repositories in the checks: the container's one has the app's start-up check running.
        val info = runBlocking { UpdateRepository(app).checkForUpdate(false) }!!
        assertEquals(BuildConfig.VERSION_CODE + 1, info.versionCode)

        // Running onCreate again starts the app's own start-up check, which now finds the newer
        // release.
        app.onCreate() // the app's start again, now with the stub's release in place
        ActivityScenario.launch(MainActivity::class.java).use {
            val title = app.getString(R.string.update_available_title, "9.9.9")
            // The dialog appears only once the check has finished, so the test waits up to 10 s
            // for its title.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText(app.getString(R.string.update_more_info))).performClick()
            compose.waitForIdle()
            // generateSequence drains Robolectric's queue of started activities until it returns
            // null; the last entry is the one the click started.
            val opened = generateSequence { shadowOf(app).nextStartedActivity }.last()
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The click opens the release's page URL with ACTION_VIEW.
            assertEquals(info.pageUrl, opened.dataString)
        }
    }

    @Test
    fun equalVersionIsUpToDate() {
        server.stub.setRelease(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        val repository = UpdateRepository(app)
        // A manual check (true) on an equal version returns null and sets status to UpToDate.
        assertNull(runBlocking { repository.checkForUpdate(true) })
        assertEquals(UpdateStatus.UpToDate, repository.status.value)
    }

    @Test
    fun dismissedVersionIsNotOfferedAtStartButAManualCheckStillFindsIt() {
        server.stub.setRelease(BuildConfig.VERSION_CODE + 1, "9.9.9")
        val repository = UpdateRepository(app)
        runBlocking { app.container.settingsRepository.setDismissedUpdateVersion(BuildConfig.VERSION_CODE + 1) }
        // With that version dismissed, the start check (false) returns null and publishes no
        // available update, while a manual check still returns it.
        assertNull(runBlocking { repository.checkForUpdate(false) })
        assertNull(repository.availableUpdate.value)
        assertEquals(BuildConfig.VERSION_CODE + 1, runBlocking { repository.checkForUpdate(true) }?.versionCode)
    }

    @Test
    fun unreachableServerFails() {
        // A server address with no listener makes the request fail.
        System.setProperty(WpApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:1")
        try {
            val repository = UpdateRepository(app)
            // The failure surfaces as an exception, caught by runCatching, and the status becomes
            // Failed.
            assertTrue(runCatching { runBlocking { repository.checkForUpdate(true) } }.isFailure)
            assertTrue(repository.status.value is UpdateStatus.Failed)
        } finally {
            // Restored in finally so later tests in the class reach the server even when an
            // assertion fails.
            System.setProperty(WpApiClient.SERVER_URL_PROPERTY, server.stub.baseUrl)
        }
    }

    /**
     * As a class rule the server runs for the whole class and its address is set before the tests
     * reach it.
     */
    companion object {
        @ClassRule @JvmField
        val server = StubServer()
    }
}
