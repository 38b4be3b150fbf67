/*
 * Renders the dashboard from DashboardViewModel's uiState, shown as a spinner while isLoading is
 * true and otherwise as a LazyColumn of cards. Which cards appear depends on the state: an
 * onboarding card when there are no players, a stale-data notice when staleCount is positive, a
 * backup reminder when showBackupReminder is set, and role shares only when players exist. Quick
 * stats and weekly activity are always shown, and recent events appear when the list is not empty.
 * Navigation leaves through the two callbacks. The backup action runs in the composition's scope,
 * shares the export through BackupManager and then tells the view model a backup was made.
 */
package com.zentanor.app.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zentanor.app.R
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.data.TheftEvent
import com.zentanor.app.ui.AppViewModelProvider
import com.zentanor.app.ui.PlayerListFilter
import com.zentanor.app.ui.components.GlassCard
import com.zentanor.app.ui.components.GlassDivider
import com.zentanor.app.ui.components.ScreenTitle
import com.zentanor.app.ui.components.GlowPill
import com.zentanor.app.ui.components.GradientButton
import com.zentanor.app.ui.components.IconOrb
import com.zentanor.app.ui.components.SectionLabel
import com.zentanor.app.ui.theme.AuroraAmber
import com.zentanor.app.ui.theme.AuroraBlue
import com.zentanor.app.ui.theme.AuroraCyan
import com.zentanor.app.ui.theme.AuroraMint
import com.zentanor.app.ui.theme.AuroraRose
import com.zentanor.app.ui.theme.AuroraViolet
import com.zentanor.app.ui.theme.LocalGlassColors
import com.zentanor.app.ui.util.getLabelRes
import com.zentanor.app.ui.util.uiColor
import com.zentanor.app.util.BackupManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Главный экран: сводка по краже, роли, активность за неделю, последние события, напоминания об
 * устаревших данных и резервной копии. onNavigateToPlayers открывает игроков с нужным фильтром,
 * onOpenHistory — полную историю.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onNavigateToPlayers: (PlayerListFilter) -> Unit,
    onOpenHistory: () -> Unit,
    viewModel: DashboardViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // Collection stops while the lifecycle is below STARTED and resumes with the latest value, so
    // the screen does not update in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The context is needed by BackupManager.share from inside the coroutine below.
    val context = LocalContext.current
    // This scope belongs to the composition: a backup share still running is cancelled if the
    // dashboard leaves the screen.
    val scope = rememberCoroutineScope()

    // The bar and the container are transparent, so whatever is drawn behind the screen shows
    // through. Content colour comes from onBackground to stay readable on it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ScreenTitle(stringResource(R.string.tab_dashboard)) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        if (state.isLoading) {
            // The Scaffold padding is applied here too, so the spinner is centred in the area
            // below the top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
        } else {
            // Read once per composition and passed down, so every recent event is measured against
            // the same instant. Nothing refreshes it on a timer; the "N min ago" labels change
            // only when the screen recomposes.
            val now = System.currentTimeMillis()
            // Items are spaced 14 dp apart, and the 112 dp bottom padding lets the last card
            // scroll well above the bottom edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Без игроков сводка пуста — подсказываем, куда идти.
                if (state.totalPlayers == 0) {
                    // This card is added above the stats rather than replacing them, so the zero
                    // counts still show below it.
                    item {
                        GlassCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                IconOrb(icon = Icons.Filled.Groups, tint = AuroraViolet)
                                Spacer(Modifier.width(12.dp))
                                Text(
                                    text = stringResource(R.string.dashboard_empty_hint),
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            Spacer(Modifier.height(12.dp))
                            // With no players yet, the button opens the unfiltered player list.
                            GradientButton(
                                text = stringResource(R.string.action_add_player),
                                onClick = { onNavigateToPlayers(PlayerListFilter.All) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                // Quick stats are always present, even with zero players.
                item { QuickStats(state) }
                // Shown only for a positive count. The count is also formatted into the notice
                // text, and the action opens the list with the Malgenug filter.
                if (state.staleCount > 0) {
                    item {
                        NoticeCard(
                            icon = Icons.Filled.Warning,
                            accent = AuroraRose,
                            title = stringResource(R.string.dashboard_stale_title),
                            text = stringResource(R.string.dashboard_stale_text, state.staleCount),
                            action = stringResource(R.string.dashboard_stale_action),
                            onAction = { onNavigateToPlayers(PlayerListFilter.Malgenug) },
                        )
                    }
                }
                // Whether the reminder is due is decided by the view model; here only the wording
                // depends on lastBackupAt.
                if (state.showBackupReminder) {
                    item {
                        NoticeCard(
                            icon = Icons.Filled.Backup,
                            accent = AuroraAmber,
                            title = stringResource(R.string.dashboard_backup_title),
                            text = if (state.lastBackupAt <= 0L) {
                                // A zero or negative lastBackupAt is read as "no backup yet"; any
                                // positive time gets the overdue text.
                                stringResource(R.string.dashboard_backup_never)
                            } else {
                                stringResource(R.string.dashboard_backup_overdue)
                            },
                            action = stringResource(R.string.dashboard_backup_action),
                            // Как в настройках: время копии записывается, только если выбор был предложен.
                            onAction = {
                                scope.launch {
                                    // The player list is loaded only when the action is tapped. A
                                    // false result from share leaves the backup time unchanged, so
                                    // the reminder stays until a share succeeds.
                                    if (BackupManager.share(context, viewModel.loadPlayersForExport())) {
                                        viewModel.markBackupCreated()
                                    }
                                }
                            },
                        )
                    }
                }
                // Without players every bar would be empty, so the whole card is left out.
                if (state.totalPlayers > 0) {
                    item { RoleDistribution(state) }
                }
                // Always shown: WeekActivity has its own text for a week with no changes and still
                // offers the history link.
                item { WeekActivity(state, onOpenHistory) }
                if (state.recentEvents.isNotEmpty()) {
                    // now is handed down so relativeTime does not read the clock once per row.
                    item { RecentEvents(state.recentEvents, now, onOpenHistory) }
                }
            }
        }
    }
}

/**
 * Two rows of two cards. Each card has weight(1f), so the cards in a row share the width equally
 * whatever their text length.
 */
@Composable
private fun QuickStats(state: DashboardUiState) {
    Column {
        SectionLabel(stringResource(R.string.dashboard_quick_stats))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatCard(
                icon = Icons.Filled.LocalFireDepartment,
                tint = AuroraRose,
                label = stringResource(R.string.dashboard_total_thefts),
                value = state.totalThefts.toString(),
                modifier = Modifier.weight(1f),
            )
            StatCard(
                icon = Icons.Filled.Groups,
                tint = AuroraCyan,
                label = stringResource(R.string.dashboard_total_players),
                value = state.totalPlayers.toString(),
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The average is formatted with one decimal in the device locale, e.g. 7 thefts over 3
            // players gives 2.333…, shown as "2.3" or "2,3" depending on the decimal separator.
            StatCard(
                icon = Icons.AutoMirrored.Filled.ShowChart,
                tint = AuroraBlue,
                label = stringResource(R.string.dashboard_average),
                value = String.format(Locale.getDefault(), "%.1f", state.averageThefts),
                modifier = Modifier.weight(1f),
            )
            // With no top player the card shows the placeholder string and no pill, because detail
            // is then null.
            val top = state.topPlayer
            StatCard(
                icon = Icons.Filled.EmojiEvents,
                tint = AuroraAmber,
                label = stringResource(R.string.dashboard_top_player),
                value = top?.nickname ?: stringResource(R.string.dashboard_no_top_player),
                detail = top?.thefts?.toString(),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun StatCard(
    icon: ImageVector,
    tint: Color,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
) {
    // The tint is passed as the card's accent, so each stat card glows in its own colour instead
    // of the theme primary.
    GlassCard(modifier = modifier, accent = tint, contentPadding = PaddingValues(14.dp)) {
        IconOrb(icon = icon, tint = tint, size = 36.dp)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a long value shrink and end in an ellipsis so the pill
            // keeps its room. A short value takes only the width it needs and the pill sits right
            // after it.
            Text(
                text = value,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The pill appears only when detail is given; QuickStats passes one only for the top
            // player's theft count.
            if (detail != null) {
                Spacer(Modifier.width(6.dp))
                GlowPill(text = detail, color = tint)
            }
        }
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun RoleDistribution(state: DashboardUiState) {
    val glass = LocalGlassColors.current
    GlassCard {
        CardTitle(stringResource(R.string.dashboard_distribution), stringResource(R.string.dashboard_distribution_subtitle))
        Spacer(Modifier.height(12.dp))
        // The loop runs over every PlayerRole entry, not just the keys of roleTotals. A role with
        // no thefts still gets a row showing 0 and an empty bar.
        PlayerRole.entries.forEach { role ->
            val value = state.roleTotals[role] ?: 0
            val color = role.uiColor()
            // Доля роли от всех краж; без краж полосы пустые.
            val share = if (state.totalThefts > 0) value.toFloat() / state.totalThefts else 0f
            // For example, with 20 thefts in total and 5 for a role, share is 0.25 and the
            // coloured bar fills a quarter of the track.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
                // The fixed 110 dp label width makes every track start at the same x, so bar
                // lengths can be compared across rows.
                Text(
                    text = stringResource(role.getLabelRes()),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.width(110.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The track is an 8 dp pill in the glass field colour and takes the width left
                // between the label and the count.
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(CircleShape)
                        .background(glass.field),
                ) {
                    // The fill is the share of the track's width at full height, fading from the
                    // role colour to 60% alpha.
                    Box(
                        Modifier
                            .fillMaxWidth(share)
                            .fillMaxHeight()
                            .clip(CircleShape)
                            .background(Brush.horizontalGradient(listOf(color, color.copy(alpha = 0.6f)))),
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    text = value.toString(),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = color,
                )
            }
        }
    }
}

/** Заголовок карточки и строка пояснения под ним. */
@Composable
private fun CardTitle(title: String, subtitle: String) {
    // CardTitle has no container of its own, so its two Texts go straight into the caller's
    // layout. They stack inside GlassCard's Column, and NoticeCard and RecentEvents wrap them in a
    // Column for the same reason.
    Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    Text(text = subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Карточка-предупреждение: значок, заголовок, пояснение и одно действие в цвете [accent]. */
@Composable
private fun NoticeCard(
    icon: ImageVector,
    accent: Color,
    title: String,
    text: String,
    action: String,
    onAction: () -> Unit,
) {
    GlassCard(accent = accent) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconOrb(icon = icon, tint = accent)
            Spacer(Modifier.width(12.dp))
            // The weight makes the text column take the remaining width and wrap, rather than
            // pushing the orb off the row.
            Column(Modifier.weight(1f)) {
                CardTitle(title, text)
            }
        }
        // align(Alignment.End) is available because GlassCard's content runs in a ColumnScope; it
        // puts the action at the card's right edge.
        TextButton(onClick = onAction, modifier = Modifier.align(Alignment.End)) { Text(action, color = accent) }
    }
}

@Composable
private fun WeekActivity(state: DashboardUiState, onOpenHistory: () -> Unit) {
    val glass = LocalGlassColors.current
    GlassCard(accent = AuroraMint) {
        CardTitle(stringResource(R.string.dashboard_week_title), stringResource(R.string.dashboard_week_subtitle))
        Spacer(Modifier.height(12.dp))
        // With no changes this week, a line of text replaces the bar chart; the totals row below
        // is still shown.
        if (state.weekChanges == 0) {
            Text(
                text = stringResource(R.string.dashboard_week_empty),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // Столбики по дням: зелёный — добавлено, розовый — снято; высота от самого активного дня.
            val maxValue = state.weekActivity.maxOf { maxOf(it.added, it.removed) }.coerceAtLeast(1)
            // The weekday is abbreviated in the device locale, so labels follow the phone's
            // language. For the bar heights: if the busiest day had 4 added and 2 removed,
            // maxValue is 4, so 2 added gives a 36 dp bar, and a zero gives a 2 dp stub in the
            // field colour.
            val dayFormat = SimpleDateFormat("EE", Locale.getDefault())
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                state.weekActivity.forEach { day ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(
                            modifier = Modifier.height(72.dp),
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            // Each day gets two 10 dp bars side by side, added in mint and removed
                            // in rose. The bars share the 72 dp height and are aligned to the
                            // bottom.
                            listOf(day.added to AuroraMint, day.removed to AuroraRose).forEach { (value, color) ->
                                Box(
                                    Modifier
                                        .width(10.dp)
                                        .height((72f * value / maxValue).dp.coerceAtLeast(2.dp))
                                        .clip(RoundedCornerShape(3.dp))
                                        .background(if (value > 0) color else glass.field),
                                )
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        // dayStart is a millisecond timestamp, formatted as the short weekday name
                        // shown under the bars.
                        Text(
                            text = dayFormat.format(Date(day.dayStart)),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        // Totals and the history link sit below both branches, so the week's counts are shown even
        // when the chart is not.
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlowPill(text = stringResource(R.string.dashboard_week_added, state.weekAdded), color = AuroraMint)
            GlowPill(text = stringResource(R.string.dashboard_week_removed, state.weekRemoved), color = AuroraRose)
            // The weighted spacer pushes the history button to the right edge of the row.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onOpenHistory) {
                Text(stringResource(R.string.dashboard_week_open))
            }
        }
    }
}

@Composable
private fun RecentEvents(events: List<TheftEvent>, now: Long, onOpenHistory: () -> Unit) {
    // The whole card is clickable and opens the full history, so the rows have no tap handlers of
    // their own.
    GlassCard(onClick = onOpenHistory) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconOrb(icon = Icons.Filled.History, tint = AuroraViolet, size = 36.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                CardTitle(stringResource(R.string.dashboard_recent_title), stringResource(R.string.dashboard_recent_subtitle))
            }
        }
        Spacer(Modifier.height(8.dp))
        // A divider goes before every row except the first, so dividers appear only between
        // events.
        events.forEachIndexed { index, event ->
            if (index > 0) GlassDivider()
            // Only a positive delta counts as added. Zero or negative gets the falling arrow and
            // the rose colour.
            val added = event.delta > 0
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconOrb(
                    icon = if (added) Icons.AutoMirrored.Filled.TrendingUp else Icons.AutoMirrored.Filled.TrendingDown,
                    tint = if (added) AuroraMint else AuroraRose,
                    size = 28.dp,
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = event.nickname,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = relativeTime(event.timestamp, now),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Only positive deltas need an explicit plus; a negative one already has its minus
                // from toString, e.g. 3 shows "+3" and −2 shows "-2".
                Text(
                    text = if (added) "+${event.delta}" else event.delta.toString(),
                    color = if (added) AuroraMint else AuroraRose,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** «только что», «N мин назад», «N ч назад», «вчера», «N дн назад». */
@Composable
private fun relativeTime(timestamp: Long, now: Long): String {
    // The difference is clamped at zero, so a timestamp later than now reads as "just now". Each
    // unit is truncated, not rounded: 90 minutes gives hours = 1, so "1 h ago". 30 hours gives
    // days = 1, so "yesterday", and 50 hours gives days = 2, so "2 days ago". The function is
    // @Composable only because it calls stringResource.
    val diff = (now - timestamp).coerceAtLeast(0L)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
    val hours = TimeUnit.MILLISECONDS.toHours(diff)
    val days = TimeUnit.MILLISECONDS.toDays(diff)
    return when {
        minutes < 1 -> stringResource(R.string.time_just_now)
        hours < 1 -> stringResource(R.string.time_minutes_ago, minutes.toInt())
        days < 1 -> stringResource(R.string.time_hours_ago, hours.toInt())
        days < 2 -> stringResource(R.string.time_yesterday)
        else -> stringResource(R.string.time_days_ago, days.toInt())
    }
}
