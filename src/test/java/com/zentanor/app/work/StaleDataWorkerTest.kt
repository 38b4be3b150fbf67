package com.zentanor.app.work

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.zentanor.app.MainActivity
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J17: the reminder worker, scheduled by the app's WorkScheduler and run by WorkManager. */
@RunWith(RobolectricTestRunner::class)
class StaleDataWorkerTest {

    private val app = ApplicationProvider.getApplicationContext<ZentaNorApp>()
    private val container get() = app.container
    private lateinit var workManager: WorkManagerImpl

    @Before
    fun setUp() {
        // The app's start already scheduled the worker; stop that run before allowing posts, so
        // only the run of this test posts.
        WorkManager.getInstance(app).cancelUniqueWork(WorkScheduler.UNIQUE_WORK_NAME).result.get()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // work-testing is not served: a WorkManager of this app on a single-thread executor.
        val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        val config = Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build()
        workManager = TestWorkManagerImpl(app, config, WorkManagerTaskExecutor(executor))
        WorkManagerImpl.setDelegate(workManager)
        runBlocking {
            container.playerRepository.add(
                Player("stale-1", "Old", PlayerRole.PLAYER.storageKey, 3, System.currentTimeMillis() - StaleDataWorker.STALE_AFTER_MILLIS - 60_000)
            )
            container.settingsRepository.setSundayReminderEnabled(true)
            val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            container.settingsRepository.setCheckDay(CheckDay.values().first { it.calendarDay == today })
        }
    }

    @After
    fun tearDown() {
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
        assertEquals(2, posted.size)
        val destinations = posted.map {
            shadowOf(it.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_DESTINATION)
        }
        assertEquals(setOf("players_stale", "players"), destinations.toSet())
    }

    @Test
    fun notificationsOffPostsNothing() {
        runBlocking { container.settingsRepository.setNotificationsEnabled(false) }
        runScheduledWorker()

        assertTrue(shadowOf(notificationManager()).allNotifications.isEmpty())
    }

    private fun notificationManager() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Schedules through the container and waits until the first period has run. */
    private fun runScheduledWorker() {
        container.workScheduler.schedule()
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfosForUniqueWork(WorkScheduler.UNIQUE_WORK_NAME).get().singleOrNull()
            val ranOnce = info?.state == WorkInfo.State.ENQUEUED &&
                info.nextScheduleTimeMillis > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)
            if (ranOnce) return
            check(System.currentTimeMillis() < deadline) { "worker did not run: $info" }
            Thread.sleep(20)
        }
    }
}
