package com.zentanor.app.ui

import androidx.compose.runtime.compositionLocalOf

/**
 * Действие «назад» для экрана, открытого вглубь из другого; null — кнопка назад не показывается.
 */
val LocalDrillOutOnBack = compositionLocalOf<(() -> Unit)?> { null }
