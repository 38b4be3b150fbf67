/*
 * One day's added and removed counts, with derived net and total.
 */
package com.zentanor.app.ui.screens.dashboard

data class DayActivity(val dayStart: Long, val added: Int, val removed: Int) {
    val net: Int get() = added - removed
    val totalChanges: Int get() = added + removed
}
