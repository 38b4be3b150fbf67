/*
 * Hosts the app's navigation graph: a NavHost that starts at the dashboard, has routes for
 * players, settings, history and player editing, and gives them all the same fade-and-slide
 * transitions. Each destination builds its screen and passes it callbacks that drive the shared
 * NavHostController. Two values cross screens. The dashboard writes a filter ordinal into the
 * caller's MutableIntState, which the players screen reads as its starting filter. The edit screen
 * writes a result string into the previous back stack entry's SavedStateHandle, which the players
 * destination observes and clears.
 */
package com.zentanor.app.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.zentanor.app.ui.navigation.Routes
import com.zentanor.app.ui.screens.dashboard.DashboardScreen
import com.zentanor.app.ui.screens.edit.PlayerEditScreen
import com.zentanor.app.ui.screens.history.HistoryScreen
import com.zentanor.app.ui.screens.players.PlayersScreen
import com.zentanor.app.ui.screens.settings.SettingsScreen

@Composable
internal fun NavHostContent(
    navController: NavHostController,
    staleFilterRequest: MutableIntState,
    innerPadding: PaddingValues
) {
        // Padding by the insets and consuming them together stops screens inside the host from
        // adding the scaffold's insets a second time.
        val hostModifier = Modifier
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
        // Slide offsets are fractions of the full width. Going forward on a 1080 px wide screen,
        // the new page starts 108 px to the right while the old one drifts 90 px left, and popping
        // mirrors both. Fades finish 40 ms before the 220 ms slides.
        NavHost(
            navController = navController,
            startDestination = Routes.DASHBOARD,
            enterTransition = {
                fadeIn(animationSpec = tween(220), initialAlpha = 0f) +
                    slideInHorizontally(animationSpec = tween(220)) { it / 10 }
            },
            exitTransition = {
                fadeOut(animationSpec = tween(180), targetAlpha = 0f) +
                    slideOutHorizontally(animationSpec = tween(220)) { -it / 12 }
            },
            popEnterTransition = {
                fadeIn(animationSpec = tween(220), initialAlpha = 0f) +
                    slideInHorizontally(animationSpec = tween(220)) { -it / 10 }
            },
            popExitTransition = {
                fadeOut(animationSpec = tween(180), targetAlpha = 0f) +
                    slideOutHorizontally(animationSpec = tween(220)) { it / 12 }
            },
            modifier = hostModifier
        ) {
            composable(Routes.DASHBOARD) {
                DashboardScreen(
                    onNavigateToPlayers = { filter ->
                        // Every filter writes the request, so All after Malgenug asks for no filter.
                        staleFilterRequest.intValue = filter.ordinal
                        navController.navigate(Routes.PLAYERS) {
                            // Pops everything above the dashboard and saves its state, so repeated
                            // trips keep the stack at dashboard then players. Single top avoids a
                            // duplicate players entry, and restoreState brings back any players
                            // state saved this way.
                            popUpTo(Routes.DASHBOARD) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onOpenHistory = { navController.navigate(Routes.HISTORY) }
                )
            }
            // The result is collected only while this entry's lifecycle is at least started, so a
            // value written by the edit screen is picked up on return.
            composable(Routes.PLAYERS) { entry ->
                val result by
                    entry.savedStateHandle.getStateFlow<String?>(Routes.RESULT_KEY, null)
                        .collectAsStateWithLifecycle()
                // remember keeps each callback's identity stable across recompositions, so the
                // screen isn't handed a new lambda on every pass.
                val onAddPlayer = remember(navController) {
                    {
                        navController.navigate(Routes.playerEditNew())
                    }
                }
                val onPlayerClick = remember(navController) {
                    { playerId: String ->
                        navController.navigate(Routes.playerEdit(playerId))
                    }
                }
                // Keyed on the entry because it writes that entry's handle. Setting null stops the
                // same result being handled again.
                val clearResult = remember(entry) {
                    {
                        entry.savedStateHandle.set<String?>(Routes.RESULT_KEY, null)
                    }
                }
                PlayersScreen(
                    onAddPlayer = onAddPlayer,
                    onPlayerClick = onPlayerClick,
                    // Only known results from the edit screen are passed on
                    result = when (result) {
                        Routes.RESULT_SAVED, Routes.RESULT_DELETED -> result
                        else -> null
                    },
                    clearResult = clearResult,
                    initialFilterIndex = staleFilterRequest.intValue
                )
            }
            composable(Routes.SETTINGS) {
                SettingsScreen()
            }
            composable(Routes.HISTORY) {
                // The trailing Unit makes the lambda return Unit instead of popBackStack's
                // Boolean.
                val onBack = remember(navController) { { navController.popBackStack(); Unit } }
                val onPlayerClick = remember(navController) {
                    { playerId: String ->
                        navController.navigate(Routes.playerEdit(playerId))
                    }
                }
                HistoryScreen(
                    onBack = onBack,
                    onPlayerClick = onPlayerClick
                )
            }
            composable(
                route = Routes.PLAYER_EDIT_PATTERN,
                arguments = listOf(
                    navArgument(Routes.PLAYER_KEY_ARG) {
                        type = NavType.StringType
                        // Nullable with a null default, so the edit route can be opened without a
                        // player key.
                        nullable = true
                        defaultValue = null
                    }
                )
            ) {
                val onBack = remember(navController) { { navController.popBackStack(); Unit } }
                // Report the outcome to the previous screen before leaving
                val onSaved = remember(navController) {
                    {
                        // Set before popping, because afterwards previousBackStackEntry would
                        // point to a different entry. When there is no previous entry, nothing is
                        // reported, but the pop still happens.
                        navController.previousBackStackEntry?.savedStateHandle?.set(Routes.RESULT_KEY, Routes.RESULT_SAVED)
                        navController.popBackStack()
                        Unit
                    }
                }
                val onDeleted = remember(navController) {
                    {
                        navController.previousBackStackEntry?.savedStateHandle?.set(Routes.RESULT_KEY, Routes.RESULT_DELETED)
                        navController.popBackStack()
                        Unit
                    }
                }
                PlayerEditScreen(
                    onBack = onBack,
                    onSaved = onSaved,
                    onDeleted = onDeleted
                )
            }
        }
    }
