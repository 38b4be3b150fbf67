/*
 * Builds the root screen: a nav controller, an update prompt and a floating tab bar, all drawn
 * over one shared backdrop. Settings and update state come from the application's container when
 * the application is a ZentaNorApp. A pending destination string is turned into one navigation to
 * the players route after the nav graph exists. The caller is then told it was consumed. The bar,
 * its tab clicks and pending destinations all navigate with the same pop-to-start, single-top
 * options, so the back stack stays at most the start route plus one tab.
 */
package com.zentanor.app.ui

import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zentanor.app.R
import com.zentanor.app.ZentaNorApp
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.ui.components.AuroraBackdrop
import com.zentanor.app.ui.navigation.Routes
import com.zentanor.app.ui.theme.LocalAppTheme
import com.zentanor.app.ui.theme.LocalGlassColors
import com.zentanor.app.ui.theme.LocalIsDarkTheme
import com.zentanor.app.ui.theme.LocalServerApiKey
import com.zentanor.app.ui.theme.primaryColor
import com.zentanor.app.ui.theme.secondaryColor
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Main app content: the navigation shell with a frosted floating pill bottom bar over the
 * [AuroraBackdrop], plus the update dialog.
 */
@Composable
fun ZentaNorAppContent(pendingDestination: String?, onDestinationConsumed: () -> Unit) {
    val navController = rememberNavController()
    // Recomposes on every navigation; the entry is null until the graph is set, so no bar shows
    // and no tab is selected before then.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    // The tab bar is shown only on top-level routes.
    val showBottomBar = currentDestination?.route in Routes.topLevelRoutes
    // Bumped when a pending destination asks for the stale-players filter preselected.
    val playersFilterPreset = remember { mutableIntStateOf(0) }

    val context = LocalContext.current
    // The application may not be a ZentaNorApp. In that case app is null, settings keep their
    // AppSettings() defaults and no update dialog is ever shown. remember is keyed on context, so
    // the cast runs again only when the context changes.
    val app = remember(context) { context.applicationContext as? ZentaNorApp }
    // With no app, emptyFlow never emits, so settings stay at the AppSettings() initial value for
    // the whole composition.
    val settings by (app?.container?.settingsRepository?.settings ?: emptyFlow())
        .collectAsStateWithLifecycle(AppSettings())

    // Update dialog — driven by the repository's discovered update.
    val updateRepository = app?.container?.updateRepository
    // With no repository this is null, which keeps the dialog condition below false; the call
    // takes no initial value, so availableUpdate is read as a StateFlow.
    val availableUpdate = updateRepository?.availableUpdate?.collectAsStateWithLifecycle()?.value
    // Kept apart from availableUpdate so that dismissing hides the dialog at once, whether or not
    // the repository's value changes.
    var showUpdateDialog by remember { mutableStateOf(false) }
    // Keyed on the update value, so the dialog opens again only when a different, non-null update
    // arrives; a null value never sets the flag back to false.
    LaunchedEffect(availableUpdate) {
        if (availableUpdate != null) {
            showUpdateDialog = true
        }
    }
    // Coroutines launched here are cancelled when this composable leaves composition.
    val updateScope = rememberCoroutineScope()
    if (showUpdateDialog && availableUpdate != null) {
        // Remembered inside the condition, so this state is dropped when the dialog leaves
        // composition and starts false the next time it opens.
        var updateDownloading by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = {
                showUpdateDialog = false
                updateRepository?.consumeUpdate()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        updateDownloading = true
                        updateScope.launch {
                            // The flags are cleared only after this suspending call returns, so
                            // the button stays disabled and the spinner visible for the whole
                            // download.
                            updateRepository?.download(context, availableUpdate)
                            updateDownloading = false
                            showUpdateDialog = false
                        }
                    },
                    enabled = !updateDownloading,
                ) { Text(stringResource(R.string.update_action)) }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Closes the dialog with the same two steps as onDismissRequest.
                    TextButton(onClick = {
                        showUpdateDialog = false
                        updateRepository?.consumeUpdate()
                    }) { Text(stringResource(R.string.update_later)) }
                    // versionCode is read before launching, and consumeUpdate runs right after
                    // launch without waiting for launchUpdate to finish.
                    TextButton(onClick = {
                        showUpdateDialog = false
                        val versionCode = availableUpdate.versionCode
                        updateScope.launch {
                            app?.launchUpdate(versionCode)
                        }
                        updateRepository?.consumeUpdate()
                    }) { Text(stringResource(R.string.update_more_info)) }
                }
            },
            title = {
                Text(stringResource(R.string.update_available_title, availableUpdate.versionName))
            },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(R.string.update_available_text),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Shown only between the confirm tap and the end of the download call.
                    if (updateDownloading) {
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(stringResource(R.string.update_downloading))
                        }
                    }
                }
            },
        )
    }

    // A pending destination navigates to the players tab once, then is reported consumed.
    LaunchedEffect(pendingDestination) {
        // Waits until the NavHost has set its graph (a start from a notification comes before it).
        navController.currentBackStackEntryFlow.first()
        // Any other value, including null, neither navigates nor reports consumption. The stale
        // case bumps the counter before navigating, so each request is a new value: after two such
        // requests it reads 2, and Players can react to every change rather than to one flag.
        when (pendingDestination) {
            "players" -> {
                navController.navigate(Routes.PLAYERS) {
                    // Clears everything above the start destination without saving it, and
                    // single-top avoids stacking a second Players entry when it is already on top.
                    popUpTo(navController.graph.findStartDestination().id) { saveState = false }
                    launchSingleTop = true
                }
                // Called only after navigate, so the caller hears of consumption only once the
                // switch has been requested.
                onDestinationConsumed()
            }
            "players_stale" -> {
                // Signal Players to preselect the stale filter, then switch to it.
                playersFilterPreset.intValue++
                navController.navigate(Routes.PLAYERS) {
                    popUpTo(navController.graph.findStartDestination().id) { saveState = false }
                    launchSingleTop = true
                }
                onDestinationConsumed()
            }
        }
    }

    // Every screen under the NavHost reads the server API key from this local; without an app it
    // is the AppSettings() default.
    CompositionLocalProvider(LocalServerApiKey provides settings.serverApiKey) {
    Box(modifier = Modifier.fillMaxSize()) {
        // One continuous backdrop behind the whole scaffold.
        AuroraBackdrop()
        // The transparent container lets the backdrop show through. Zero content insets mean
        // innerPadding only reserves space for the bar, which applies the navigation bar inset
        // itself.
        Scaffold(
            bottomBar = {
                AnimatedVisibility(
                    visible = showBottomBar,
                    enter = fadeIn() + slideInVertically { it },
                    exit = fadeOut() + slideOutVertically { it },
                ) {
                    // Tab taps use the same pop-to-start, single-top options as pending
                    // destinations, so switching tabs never grows the back stack past two entries.
                    GlassBottomBar(
                        currentRoute = currentDestination?.route,
                        onSelect = { item ->
                            navController.navigate(item.route) {
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = false
                                }
                                launchSingleTop = true
                            }
                        },
                    )
                }
            },
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onBackground,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { innerPadding ->
            NavHostContent(
                navController = navController,
                staleFilterRequest = playersFilterPreset,
                innerPadding = innerPadding,
            )
        }
    }
    }
}

/**
 * Pairs a route with its two icon states and a string resource used for both the label and the
 * icon's content description.
 */
private data class BottomDestination(
    val route: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    @StringRes val label: Int,
)

/**
 * List order is the left-to-right tab order; tabs are matched to the current route by plain string
 * equality.
 */
private val bottomDestinations = listOf(
    BottomDestination(
        Routes.DASHBOARD,
        Icons.Filled.Dashboard,
        Icons.Outlined.Dashboard,
        R.string.tab_dashboard,
    ),
    BottomDestination(
        Routes.PLAYERS,
        Icons.Filled.Groups,
        Icons.Outlined.Groups,
        R.string.tab_players,
    ),
    BottomDestination(
        Routes.SETTINGS,
        Icons.Filled.Settings,
        Icons.Outlined.Settings,
        R.string.tab_settings,
    ),
)

/** Frosted pill bottom bar floating over the aurora, emitting an aurora glow. */
@Composable
private fun GlassBottomBar(
    currentRoute: String?,
    onSelect: (BottomDestination) -> Unit,
) {
    val glass = LocalGlassColors.current
    /**
     * The same shape is used for the shadow, the clip and the border, so all three follow one
     * outline.
     */
    val shape = RoundedCornerShape(26.dp)
    // Glow mixes the primary and secondary accents.
    val dark = LocalIsDarkTheme.current
    val theme = LocalAppTheme.current
    val primary = primaryColor(theme, dark)
    val secondary = secondaryColor(theme, dark)
    /**
     * The primary glow is slightly stronger, 0.45 against 0.35, and feeds the ambient shadow; the
     * secondary one feeds the spot shadow.
     */
    val glowA = primary.copy(alpha = 0.45f)
    val glowB = secondary.copy(alpha = 0.35f)
    /**
     * Modifier order matters here. Padding comes before the shadow so the glow sits 14dp in from
     * the screen edges. The shadow is not clipped and comes before clip, so the glow spreads
     * outside the pill. Clipping comes before background so the gradient fills only the rounded
     * shape.
     */
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .shadow(elevation = 26.dp, shape = shape, clip = false, ambientColor = glowA, spotColor = glowB)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(glass.top, glass.bottom)))
            .border(1.dp, Brush.linearGradient(listOf(glass.borderStart, glass.borderEnd)), shape),
    ) {
        // Transparent with no tonal elevation so the glass gradient behind stays visible, and zero
        // insets because the outer Box already applied navigationBarsPadding.
        NavigationBar(
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0),
            modifier = Modifier.height(70.dp),
        ) {
            bottomDestinations.forEach { destination ->
                val selected = currentRoute == destination.route
                // Taps on the already selected tab are ignored, so reselecting never calls
                // navigate.
                NavigationBarItem(
                    selected = selected,
                    onClick = { if (!selected) onSelect(destination) },
                    icon = {
                        Icon(
                            imageVector = if (selected) destination.selectedIcon else destination.unselectedIcon,
                            contentDescription = stringResource(destination.label),
                        )
                    },
                    label = { Text(stringResource(destination.label)) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Color.White,
                        selectedTextColor = primary,
                        indicatorColor = primary.copy(alpha = 0.85f),
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
    }
}
