package com.zentanor.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single theft-change event recorded by [TheftLogRepository]. Stored locally
 * in the `theft_events` table.
 */
@Entity(tableName = "theft_events")
data class TheftEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playerId: String,
    val nickname: String,
    val delta: Int,           // +N if thefts went up, -N if down
    val theftsAfter: Int,
    val timestamp: Long,      // epoch millis
    /** "quick", "edit", "import", "undo". */
    val source: String = SOURCE_QUICK
) {
    companion object {
        /**
         * These strings are stored as-is in each row, so changing one stops it matching rows
         * already saved.
         */
        const val SOURCE_QUICK = "quick"
        const val SOURCE_EDIT = "edit"
        const val SOURCE_IMPORT = "import"
        const val SOURCE_UNDO = "undo"
    }
}
