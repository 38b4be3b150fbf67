package com.zentanor.app.ui.util

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zentanor.app.R
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.ui.theme.LocalIsDarkTheme
import com.zentanor.app.ui.theme.contrastingColor

/** Строка с названием роли для интерфейса. */
@StringRes
fun PlayerRole.getLabelRes(): Int = when (this) {
    PlayerRole.LEADER -> R.string.role_leader
    PlayerRole.DEPUTY -> R.string.role_deputy
    PlayerRole.ADMIN -> R.string.role_admin
    PlayerRole.PLAYER -> R.string.role_player
}

/** Цвет роли для текущей темы: в светлой приглушён, чтобы оставаться контрастным. */
@Composable
fun PlayerRole.uiColor(): Color = contrastingColor(LocalIsDarkTheme.current)
