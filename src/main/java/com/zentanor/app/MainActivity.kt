package com.zentanor.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.ui.ZentaNorAppContent
import com.zentanor.app.ui.theme.ZentaNorTheme

/**
 * The launcher activity: draws edge to edge and hosts [ZentaNorAppContent] inside [ZentaNorTheme]
 * with the stored theme mode and design. A destination ("players", "players_stale") can be passed
 * in [EXTRA_DESTINATION], on launch or through onNewIntent (e.g. from a notification tap).
 */
class MainActivity : AppCompatActivity() {

    private var pendingDestination by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The aurora backdrop runs under the system bars; screens pad for the insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        pendingDestination = intent?.getStringExtra(EXTRA_DESTINATION)

        val settingsFlow = (application as ZentaNorApp).container.settingsRepository.settings
        setContent {
            val settings by settingsFlow.collectAsStateWithLifecycle(AppSettings())
            ZentaNorTheme(mode = settings.themeMode, theme = settings.appTheme) {
                ZentaNorAppContent(
                    pendingDestination = pendingDestination,
                    onDestinationConsumed = {
                        pendingDestination = null
                        // Drop the extra so a recreated activity does not navigate again.
                        intent?.removeExtra(EXTRA_DESTINATION)
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pendingDestination = intent.getStringExtra(EXTRA_DESTINATION)
    }

    companion object {
        /** Intent extra naming the screen to open: "players" or "players_stale". */
        const val EXTRA_DESTINATION = "destination"
    }
}
