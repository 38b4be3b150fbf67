/*
 * Runs StaleDataWorker through the app's WorkScheduler against a WorkManager built on one daemon
 * thread, then inspects the posted notifications through Robolectric's shadow NotificationManager.
 * setUp cancels the run the app scheduled at start, grants the notification permission, installs
 * the test WorkManager as delegate and stores one stale player with today as check day. tearDown
 * undoes those settings. Each test calls runScheduledWorker, which returns once the first period
 * has run, and then counts notifications or reads their content intents.
 */
package com.zentanor.app.work

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.zentanor.app.MainActivity
import com.zentanor.app.R
import com.zentanor.app.ZentaNorApp
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.settings.CheckDay
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J17: the reminder worker, scheduled by the app's WorkScheduler and run by WorkManager. */
@RunWith(RobolectricTestRunner::class)
class StaleDataWorkerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<ZentaNorApp>()
    private val container get() = app.container
    /**
     * Assigned in setUp before every test.
     */
    private lateinit var workManager: WorkManagerImpl

    @Before
    fun setUp() {
        // The app's start already scheduled the worker; stop that run before allowing posts, so
        // only the run of this test posts.
        WorkManager.getInstance(app).cancelUniqueWork(WorkScheduler.UNIQUE_WORK_NAME).result.get()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // work-testing is not served: a WorkManager of this app on a single-thread executor.
        val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        // The same executor serves both roles, so all work runs in order on one thread.
        val config = Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build()
        workManager = TestWorkManagerImpl(app, config, WorkManagerTaskExecutor(executor))
        // From here WorkManager.getInstance answers with this instance rather than the app's.
        WorkManagerImpl.setDelegate(workManager)
        runBlocking {
            container.playerRepository.add(
                Player("stale-1", "Old", PlayerRole.PLAYER.storageKey, 3, System.currentTimeMillis() - StaleDataWorker.STALE_AFTER_MILLIS - 60_000)
            )
            container.settingsRepository.setSundayReminderEnabled(true)
            val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            // first throws if no CheckDay matches today's Calendar day.
            container.settingsRepository.setCheckDay(CheckDay.values().first { it.calendarDay == today })
        }
    }

    @After
    fun tearDown() {
        // Cleared so no later test gets this instance.
        WorkManagerImpl.setDelegate(null)
        runBlocking {
            container.playerRepository.delete("stale-1")
            container.settingsRepository.setNotificationsEnabled(true)
            container.settingsRepository.setCheckDay(CheckDay.SUNDAY)
        }
    }

    @Test
    fun staleAndCheckDayPostTwoNotificationsThatOpenPlayers() {
        runBlocking { container.settingsRepository.setNotificationsEnabled(true) }
        runScheduledWorker()

        val posted = shadowOf(notificationManager()).allNotifications
        // Two: one for the stale player and one for today being the check day.
        assertEquals(2, posted.size)
        val destinations = posted.map {
            shadowOf(it.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_DESTINATION)
        }
        assertEquals(setOf("players_stale", "players"), destinations.toSet())
    }

    @Test
    @Config(qualifiers = "w411dp-h914dp")
    fun tapOnStaleNotificationStartsAppOnPlayersWithStaleFilter() {
        runBlocking { container.settingsRepository.setNotificationsEnabled(true) }
        runScheduledWorker()
        val stale = shadowOf(notificationManager()).allNotifications.map { shadowOf(it.contentIntent).savedIntent }
            .single { it.getStringExtra(MainActivity.EXTRA_DESTINATION) == "players_stale" }

        // Started with the notification's own intent, as a tap would start it.
        ActivityScenario.launch<MainActivity>(stale).use {
            val staleChip = hasText(app.getString(R.string.filter_stale_only)) and isSelectable()
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(staleChip).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(staleChip).assertIsSelected()
        }
    }

    @Test
    fun checkDayRemindsWithoutTheSundaySwitch() {
        // The check day stays today; only the Sunday switch goes off.
        runBlocking { container.settingsRepository.setSundayReminderEnabled(false) }
        fun remindersPosted(): Int {
            // Clears earlier notifications, so the count covers only this run.
            notificationManager().cancelAll()
            runScheduledWorker()
            return shadowOf(notificationManager()).allNotifications.count {
                shadowOf(it.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_DESTINATION) == "players"
            }
        }
        assertEquals(1, remindersPosted())

        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        runBlocking { container.settingsRepository.setCheckDay(CheckDay.values().first { it.calendarDay != today }) }
        // The cancelled run stays listed until pruned, and runScheduledWorker's singleOrNull gives
        // null for two entries, so without both steps it would loop until its deadline.
        workManager.cancelUniqueWork(WorkScheduler.UNIQUE_WORK_NAME).result.get()
        workManager.pruneWork().result.get()
        // With the check day moved off today, the run posts no reminder.
        assertEquals(0, remindersPosted())
    }

    @Test
    fun notificationsOffPostsNothing() {
        runBlocking { container.settingsRepository.setNotificationsEnabled(false) }
        runScheduledWorker()

        assertTrue(shadowOf(notificationManager()).allNotifications.isEmpty())
    }

    /**
     * The shadow of this manager records every notification posted in the test.
     */
    private fun notificationManager() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Schedules through the container and waits until the first period has run. */
    private fun runScheduledWorker() {
        container.workScheduler.schedule()
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfosForUniqueWork(WorkScheduler.UNIQUE_WORK_NAME).get().singleOrNull()
            // Periodic work returns to ENQUEUED after a run, with its next time a whole period
            // ahead; a next time over an hour away therefore means the first period has finished.
            val ranOnce = info?.state == WorkInfo.State.ENQUEUED &&
                info.nextScheduleTimeMillis > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)
            if (ranOnce) return
            // Throws IllegalStateException with the last info once 10 s have passed.
            check(System.currentTimeMillis() < deadline) { "worker did not run: $info" }
            Thread.sleep(20)
        }
    }
}
