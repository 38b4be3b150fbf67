package com.zentanor.app.ui.screens.dashboard

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.zentanor.app.R
import com.zentanor.app.ZentaNorApp
import com.zentanor.app.data.AppDatabase
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.TheftEvent
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * FileProvider keeps the roots it read for the whole process, while each Robolectric test gets new app
 * directories: forget them so that a share in this test finds its cache directory.
 */
internal fun resetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()

/** The running app for the dashboard and history tests: data goes in through the container before launch. */
internal class AppRun(private val seed: AppRun.() -> Unit) : ExternalResource() {
    val app: ZentaNorApp = ApplicationProvider.getApplicationContext()
    val container get() = app.container
    val day = 24L * 60 * 60 * 1000
    lateinit var compose: ComposeTestRule

    fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** The database and settings outlive one test, so each starts clean. */
    override fun before() = runBlocking {
        resetFileProviderRoots()
        container.playerRepository.getAll().forEach { container.playerRepository.delete(it.id) }
        container.theftLogRepository.clearAll()
        container.settingsRepository.setLastBackupAt(0L)
        seed()
    }

    fun player(id: String, nick: String, thefts: Int, role: PlayerRole = PlayerRole.PLAYER, updated: Long = System.currentTimeMillis()) =
        Player(id, nick, role.storageKey, thefts, updated).also { runBlocking { container.playerRepository.add(it) } }

    /** An event at a chosen time, written to the container's database (the repository stamps "now"). */
    fun event(p: Player, delta: Int, at: Long, source: String = TheftEvent.SOURCE_QUICK) = runBlocking {
        AppDatabase.get(app).theftEventDao().insert(TheftEvent(playerId = p.id, nickname = p.nickname, delta = delta, theftsAfter = p.thefts, timestamp = at, source = source))
    }

    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun waitForText(text: String) = waitFor { has(text) }
    fun waitGone(text: String) = waitFor { !has(text) }

    /** The dashboard is a lazy list: scroll the node into composition first. */
    fun scrollTo(text: String) {
        waitFor { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    fun click(text: String) {
        scrollTo(text)
        compose.onNode(hasText(text) and SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsActions.OnClick)).performClick()
    }

    fun openHistory() {
        waitForText(s(R.string.dashboard_total_thefts))
        click(s(R.string.dashboard_week_open))
        waitForText(s(R.string.history_title))
        waitGone(s(R.string.dashboard_total_thefts))
    }
}
