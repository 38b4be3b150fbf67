/*
 * Launches MainActivity from the package's launcher intent under Robolectric, photographs the
 * start screen, then clicks the Players and Settings tabs in turn and photographs each one,
 * writing PNG files under target/ relative to the working directory. Native graphics mode makes
 * drawing produce real pixels.
 */
package com.zentanor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way the launcher does and writes a screenshot of each tab to target/:
 * screenshot-dashboard.png, screenshot-players.png, screenshot-settings.png (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class AppScreenshots {

    /**
     * An empty compose rule attaches to the activity that ActivityScenario starts instead of
     * creating its own.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun writesAScreenshotOfEachTab() {
        val context = ApplicationProvider.getApplicationContext<ZentaNorApp>()
        // The non-null assertion fails the test when the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            shoot(scenario, "dashboard")
            for ((tab, name) in listOf(R.string.tab_players to "players", R.string.tab_settings to "settings")) {
                // Matching on Role.Tab clicks the bottom-bar item, not some other node showing the
                // same label text.
                val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
                compose.onNode(hasText(context.getString(tab)) and isTab).performClick()
                shoot(scenario, name)
            }
        }
    }

    private fun shoot(scenario: ActivityScenario<MainActivity>, name: String) {
        // Waiting first lets recomposition after a tab click settle, so the picture shows the new
        // tab.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's size, which follows the Config qualifiers: 411 by
            // 914 dp at xhdpi.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshot-$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // A non-empty file shows that the PNG was encoded and written.
            assertTrue(file.length() > 0)
        }
    }
}
