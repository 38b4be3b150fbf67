/*
 * Renders the players list screen by collecting UI state, pending sync conflicts and one-shot
 * events from PlayersViewModel and turning them into a top bar, search field, filter chips and a
 * pull-to-refresh list. User actions flow back as ViewModel calls such as setQuery, setRoleFilter,
 * setStaleOnly, setSort, refresh, delete and resolveConflict, while navigation leaves through the
 * onAddPlayer and onPlayerClick callbacks. Deletion takes two steps: a swipe only stores the player
 * in local state, and only the confirmation dialog calls delete. The stale threshold is computed
 * once per screen and passed down, so rows receive a ready boolean. Snackbars come both from
 * ViewModel events and from the navigation result string.
 */
package com.zentanor.app.ui.screens.players

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zentanor.app.R
import com.zentanor.app.data.Player
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.TheftEvent
import com.zentanor.app.ui.AppViewModelProvider
import com.zentanor.app.ui.LocalDrillOutOnBack
import com.zentanor.app.ui.components.AuroraFab
import com.zentanor.app.ui.components.GlassCard
import com.zentanor.app.ui.components.ScreenTitle
import com.zentanor.app.ui.components.GlowPill
import com.zentanor.app.ui.components.PlayerAvatar
import com.zentanor.app.ui.components.RoleBadge
import com.zentanor.app.ui.navigation.Routes
import com.zentanor.app.ui.theme.AuroraAmber
import com.zentanor.app.ui.theme.AuroraCyan
import com.zentanor.app.ui.theme.AuroraRose
import com.zentanor.app.ui.theme.AuroraViolet
import com.zentanor.app.ui.theme.AuroraVioletSoft
import com.zentanor.app.ui.theme.LocalGlassColors
import com.zentanor.app.ui.util.getLabelRes
import com.zentanor.app.ui.util.uiColor
import com.zentanor.app.work.StaleDataWorker
import kotlinx.coroutines.launch

/**
 * Stateful entry point of the screen: it owns the snackbar host, the pending-delete selection and
 * the stale threshold, and hands everything else to stateless helpers through lambdas bound to
 * viewModel. initialFilterIndex defaults to 0, which means no external filter request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayersScreen(
    onAddPlayer: () -> Unit,
    onPlayerClick: (String) -> Unit,
    result: String?,
    clearResult: () -> Unit,
    initialFilterIndex: Int = 0,
    viewModel: PlayersViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // backgrounded screen does not keep consuming uiState updates.
    val stateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateHolder
    // pendingConflicts is a list; only its first element is turned into a dialog below, so several
    // conflicts are shown one after another.
    val pendingConflicts by viewModel.pendingConflicts.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A null value means no delete dialog is shown. Because this is plain remember rather than
    // rememberSaveable, a pending confirmation is lost on a configuration change.
    val playerToDeleteState = remember { mutableStateOf<Player?>(null) }
    var playerToDelete by playerToDeleteState
    // один "сейчас" на композицию, чтобы порог устаревания не пересчитывался каждый recomposition
    val nowMs = remember { System.currentTimeMillis() }
    // Players updated before this instant count as stale. For example, with nowMs = 1_000_000 and
    // a window of 300_000, the threshold is 700_000. Because nowMs is remembered, the threshold
    // does not advance while the screen stays composed.
    val staleThresholdMs = nowMs - StaleDataWorker.STALE_AFTER_MILLIS

    // внешний запрос на фильтр: при положительном значении включаем фильтр «устаревшие»
    LaunchedEffect(initialFilterIndex) {
        // The effect reruns only when the key changes, so a caller must pass a different number to
        // re-trigger it. Zero or negative values do nothing, and this path never switches the
        // filter off.
        if (initialFilterIndex > 0) viewModel.setStaleOnly(true)
    }

    // Keyed on Unit, so it collects for the whole time the screen is composed. showSnackbar
    // suspends until the snackbar is dismissed, so events are handled strictly one at a time and
    // later ones wait in the flow.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is PlayersEvent.SyncFailed -> snackbarHostState.showSnackbar(event.message)

                PlayersEvent.Refreshed ->
                    snackbarHostState.showSnackbar(context.getString(R.string.refreshed))

                PlayersEvent.DeleteFailed ->
                    snackbarHostState.showSnackbar(context.getString(R.string.delete_error))

                // This confirms a deletion that the ViewModel has already performed after the
                // dialog's confirm button called delete.
                PlayersEvent.PlayerDeleted ->
                    snackbarHostState.showSnackbar(context.getString(R.string.delete_success))

                // The undo action applies the opposite delta, logged with the "undo" source.
                is PlayersEvent.TheftAdjusted -> {
                    val result = snackbarHostState.showSnackbar(
                        message = context.getString(
                            if (event.delta > 0) R.string.quick_added else R.string.quick_removed,
                            event.nickname,
                        ),
                        actionLabel = context.getString(R.string.action_undo),
                        duration = SnackbarDuration.Short,
                    )
                    if (result == SnackbarResult.ActionPerformed) {
                        viewModel.adjustThefts(event.playerId, -event.delta, TheftEvent.SOURCE_UNDO)
                    }
                }
            }
        }
    }

    // Keyed on result, so each new navigation result string is examined once. Only "saved" and
    // "deleted" map to a message; null and any other value are ignored and are not consumed.
    LaunchedEffect(result) {
        val messageRes = when (result) {
            Routes.RESULT_SAVED -> R.string.save_success
            Routes.RESULT_DELETED -> R.string.delete_success
            else -> null
        }
        // clearResult runs first. If it changes result, this effect is cancelled and
        // restarted with the new key, so a snackbar shown directly inside the effect would be cut
        // off.
        if (messageRes != null) {
            clearResult()
            // snackbar показываем в scope экрана, а не этого эффекта
            scope.launch { snackbarHostState.showSnackbar(context.getString(messageRes)) }
        }
    }
    // When the ViewModel removes the first conflict from the list after a resolution or dismissal,
    // the next one becomes first and its dialog appears on the following recomposition.
    pendingConflicts.firstOrNull()?.let { conflict ->
        // по одному диалогу: показываем первый из ожидающих конфликтов
        ConflictDialog(
            conflict = conflict,
            onKeepLocal = { viewModel.resolveConflict(conflict, keepLocal = true) },
            onTakeServer = { viewModel.resolveConflict(conflict, keepLocal = false) },
            onDismiss = { viewModel.dismissConflict(conflict) },
        )
    }
    // Confirm calls delete and then clears the selection. Cancel or an outside tap only clears it,
    // so the player is left untouched.
    playerToDelete?.let { player ->
        AlertDialog(
            onDismissRequest = { playerToDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.delete(player)
                    playerToDelete = null
                }) {
                    Text(stringResource(R.string.action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { playerToDelete = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
            title = { Text(stringResource(R.string.delete_title)) },
            text = { Text(stringResource(R.string.delete_message, player.nickname)) },
        )
    }

    // The container is transparent so that whatever is drawn behind the screen shows through the
    // scaffold and the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // When players exist, the title shows the visible count and the thefts
                    // total from state. Otherwise it shows the plain screen name.
                    ScreenTitle(
                        if (state.hasAnyPlayers) {
                            stringResource(R.string.players_count, state.visibleCount, state.totalThefts)
                        } else {
                            stringResource(R.string.players_title)
                        },
                    )
                },
                actions = {
                    PlayersTopBarShareAction(stateHolder, scope, context, snackbarHostState)(this)
                    val drillOut = LocalDrillOutOnBack.current
                    if (drillOut != null) {
                        // The back action appears only when LocalDrillOutOnBack provides a
                        // non-null callback, and tapping it invokes that callback directly.
                        IconButton(onClick = drillOut) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_arrow_back),
                                contentDescription = stringResource(R.string.cd_back),
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            AuroraFab(icon = Icons.Filled.Add, contentDescription = stringResource(R.string.cd_add_player), onClick = onAddPlayer)
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The search field and filter bar are composed only when state.hasAnyPlayers is true.
            if (state.hasAnyPlayers) {
                SearchField(
                    query = state.query,
                    onQueryChange = viewModel::setQuery,
                    onClear = { viewModel.setQuery("") },
                )
                // onToggleStale reads state.staleOnly at tap time and sends its negation, so each
                // tap flips the filter based on the latest collected state.
                FilterBar(
                    role = state.roleFilter,
                    staleOnly = state.staleOnly,
                    sort = state.sort,
                    onRoleSelected = viewModel::setRoleFilter,
                    onToggleStale = { viewModel.setStaleOnly(!state.staleOnly) },
                    onSort = viewModel::setSort,
                )
            }
            // While loading, the spinner replaces the list entirely. weight(1f) makes it fill the
            // height left below the search and filter rows.
            if (state.isLoading) {
                Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            } else {
                // pull-to-refresh только в обычном контенте: крутилка не встаёт на экране загрузки
                PullToRefreshBox(
                    isRefreshing = state.isRefreshing,
                    onRefresh = viewModel::refresh,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                    // Delete requests from the list only set playerToDelete, which routes every
                    // deletion through the confirmation dialog above. The same remembered
                    // threshold is shared by every row.
                    with(PlayersListContent(
                        state = stateHolder,
                        viewModel = viewModel,
                        onAddPlayer = onAddPlayer,
                        onEditPlayer = onPlayerClick,
                        staleThreshold = staleThresholdMs,
                        playerToDelete = playerToDeleteState,
                    )) { invoke() }
                }
            }
        }
    }
}

/**
 * Stateless search input: the text lives in the ViewModel state and every keystroke goes through
 * onQueryChange. The clear button appears only for a non-empty query.
 */
@Composable
internal fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    @StringRes placeholder: Int = R.string.search_placeholder,
) {
    // The glass palette supplies the field background and the unfocused border, so the field
    // follows whatever LocalGlassColors provides.
    val glass = LocalGlassColors.current
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        singleLine = true,
        placeholder = { Text(stringResource(placeholder)) },
        leadingIcon = {
            Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.cd_search))
        },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // onClear is wired by the caller to setQuery(""), which empties the query through
                // the same path as typing.
                IconButton(onClick = onClear) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_clear_search))
                }
            }
        },
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = glass.field,
            unfocusedContainerColor = glass.field,
            cursorColor = AuroraCyan,
            focusedBorderColor = AuroraViolet,
            unfocusedBorderColor = glass.borderStart,
            focusedLabelColor = AuroraVioletSoft,
            unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
            focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
            unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
        ),
    )
}

/**
 * Карточка игрока; свайп влево запрашивает удаление.
 * Признак устаревания передаётся снаружи уже посчитанным.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeablePlayerRow(
    player: Player,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onQuickAdd: () -> Unit,
    isStale: Boolean = false,
    rank: Int = 0,
) {
    // confirmValueChange всегда false: карточка возвращается на место, удаление решает onDelete
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) onDelete()
            false
        },
        positionalThreshold = { distance -> distance * 0.3f },
    )
    // Only an end-to-start swipe is allowed. The rose background sits at the end edge, so it is
    // revealed as the card moves left. positionalThreshold uses 30% of the row width: on a 400 px
    // row, a swipe past 120 px reaches EndToStart, calls onDelete, and the card springs back
    // because the change is rejected.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            // The glass card is translucent: the background is drawn only while the row is swiped.
            if (dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart) Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(22.dp))
                    .background(AuroraRose.copy(alpha = 0.22f))
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.action_delete),
                        color = AuroraRose,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        painter = painterResource(id = R.drawable.ic_swipe_delete),
                        contentDescription = null,
                        tint = AuroraRose,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
        },
        enableDismissFromStartToEnd = false,
    ) {
        // The row adds swipe behaviour only and passes all card parameters through unchanged.
        PlayerCard(
            player = player,
            onClick = onClick,
            onQuickAdd = onQuickAdd,
            isStale = isStale,
            rank = rank,
        )
    }
}

/**
 * One glass card per player: an avatar, the nickname with an optional top-3 badge, the role and
 * id, the thefts count and a round quick-add button. A tap on the card calls onClick. Rank 0, the
 * default, shows no badge.
 */
@Composable
private fun PlayerCard(
    player: Player,
    onClick: () -> Unit,
    onQuickAdd: () -> Unit,
    isStale: Boolean = false,
    rank: Int = 0,
) {
    // The stored role string is converted to PlayerRole, and both the badge and the role colour
    // derive from that value.
    val role = PlayerRole.fromStorage(player.role)
    val roleColor = role.uiColor()
    val haptics = LocalHapticFeedback.current
    // устаревшие игроки подсвечиваются розовым вместо цвета роли
    val accent = if (isStale) AuroraRose else roleColor
    // The tint and the avatar fallback use accent, while the thefts figure and the quick-add
    // button keep roleColor, so a stale player keeps its role colour on those two parts.
    GlassCard(
        shape = RoundedCornerShape(22.dp),
        accent = accent,
        contentPadding = PaddingValues(14.dp),
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlayerAvatar(
                nickname = player.nickname,
                initials = player.avatarEmoji,
                avatarUrl = player.avatarUrl,
                size = 50.dp,
                cornerRadius = 16.dp,
                backgroundColor = accent,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the middle column take all width left after the avatar and the
            // right-hand parts, which is what lets the nickname ellipsize instead of pushing them
            // off the card.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = player.nickname,
                        modifier = Modifier.weight(1f),
                        color = if (isStale) AuroraRose else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // бейдж рейтинга только для топ-3
                    if (rank in 1..3) {
                        Spacer(Modifier.width(6.dp))
                        // The badge reads "#1", "#2" or "#3", coloured by medalColor.
                        GlowPill(text = "#$rank", color = medalColor(rank))
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RoleBadge(role = role)
                    Spacer(Modifier.width(8.dp))
                    // длинный id обрезаем в одну строку
                    Text(
                        text = stringResource(R.string.player_id_prefix, player.id),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(horizontalAlignment = Alignment.End) {
                // The gradient runs from full roleColor to the same colour at 60% alpha and is
                // applied through the text style's brush.
                val thiefBrush = Brush.linearGradient(listOf(roleColor, roleColor.copy(alpha = 0.6f)))
                Text(
                    text = player.thefts.toString(),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium.copy(brush = thiefBrush),
                )
                Text(
                    text = stringResource(R.string.player_thefts_short),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.width(10.dp))
            // быстрая кнопка «+» вызывает onQuickAdd, не открывая карточку
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                roleColor.copy(alpha = 0.26f),
                                roleColor.copy(alpha = 0.10f),
                            ),
                        ),
                    )
                    .border(1.dp, roleColor.copy(alpha = 0.45f), CircleShape)
                    .clickable {
                        // The haptic pulse fires before onQuickAdd. This inner clickable consumes
                        // the tap, so the card's own onClick does not run.
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onQuickAdd()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The content description includes the nickname, so screen readers can tell apart
                // the quick-add buttons of different rows.
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = stringResource(R.string.cd_quick_add, player.nickname),
                    modifier = Modifier.size(20.dp),
                    tint = roleColor,
                )
            }
        }
    }
}

/** Цвет медали для топ-3. */
private fun medalColor(rank: Int): Color = when (rank) {
    // Rank 1 uses the theme amber. Ranks 2 and 3 use fixed opaque colours declared inline.
    1 -> AuroraAmber
    2 -> Color(0xFFC7D0DE)
    3 -> Color(0xFFD89A6A)
    else -> AuroraViolet // defensive: вызывающий уже гарантирует rank in 1..3
}

/**
 * Строка фильтров в один горизонтально прокручиваемый ряд:
 *  - чип устаревших и чипы ролей;
 *  - справа — чип текущей сортировки, тап открывает DropdownMenu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterBar(
    role: PlayerRole?,
    staleOnly: Boolean,
    sort: PlayersSort,
    onRoleSelected: (PlayerRole?) -> Unit,
    onToggleStale: () -> Unit,
    onSort: (PlayersSort) -> Unit,
) {
    // The menu's open flag is local UI state, so it is not saved across configuration changes and
    // does not reach the ViewModel.
    var sortMenuExpanded by remember { mutableStateOf(false) }
    // One colour set is shared by every chip, and a single border object is built once and
    // reused for every chip in the row.
    val chipColors = glassChipColors()
    val chipBorder = glassChipBorder()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The stale chip only signals a toggle; the new value is computed by the caller from the
        // current state.
        FilterChip(
            selected = staleOnly,
            onClick = onToggleStale,
            label = { Text(stringResource(R.string.filter_stale_only)) },
            colors = chipColors,
            border = chipBorder,
        )
        // One chip per PlayerRole entry, in declaration order. Tapping the selected role sends
        // null, which clears the filter, so at most one role filter is active at a time.
        PlayerRole.entries.forEach { roleOption ->
            FilterChip(
                selected = role == roleOption,
                onClick = { onRoleSelected(if (role == roleOption) null else roleOption) },
                label = {
                    // подпись роли в одну строку
                    Text(text = stringResource(roleOption.getLabelRes()), maxLines = 1)
                },
                colors = chipColors,
                border = chipBorder,
            )
        }
        // Чип сортировки: выделен, когда сортировка не THEFTS_DESC; тап раскрывает DropdownMenu.
        Box {
            // The sort chip never changes the sort itself. It only opens the menu, and it shows
            // the current sort's label.
            FilterChip(
                selected = sort != PlayersSort.THEFTS_DESC,
                onClick = { sortMenuExpanded = true },
                label = {
                    Text(text = sort.sortLabel(), maxLines = 1)
                },
                colors = chipColors,
                border = chipBorder,
            )
            // The menu sits inside the same Box as the chip, so it is anchored to the chip.
            DropdownMenu(
                expanded = sortMenuExpanded,
                onDismissRequest = { sortMenuExpanded = false },
            ) {
                // Every sort option is listed, the current one included. Choosing an option sends
                // it through onSort and closes the menu.
                PlayersSort.entries.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.sortLabel()) },
                        onClick = {
                            onSort(item)
                            sortMenuExpanded = false
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun PlayersSort.sortLabel(): String = stringResource(
    when (this) {
        PlayersSort.THEFTS_DESC -> R.string.sort_thefts
        PlayersSort.NICKNAME_ASC -> R.string.sort_nickname
        PlayersSort.UPDATED_ASC -> R.string.sort_updated_old
        PlayersSort.UPDATED_DESC -> R.string.sort_updated_new
    },
)

/** Filter-chip colours on glass (Players and History): selected chips get a translucent violet
 * container and the onSurface label colour. */
@Composable
internal fun glassChipColors() = FilterChipDefaults.filterChipColors(
    containerColor = LocalGlassColors.current.field,
    labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
    selectedContainerColor = AuroraViolet.copy(alpha = 0.38f),
    selectedLabelColor = MaterialTheme.colorScheme.onSurface,
)

@Composable
internal fun glassChipBorder() = FilterChipDefaults.filterChipBorder(
    enabled = true,
    selected = false,
    borderColor = LocalGlassColors.current.borderStart,
    selectedBorderColor = AuroraViolet,
)
