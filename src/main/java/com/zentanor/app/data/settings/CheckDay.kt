/*
 * Maps weekdays between ISO numbering (Monday=1 … Sunday=7) and java.util.Calendar constants,
 * which count from Sunday.
 */
package com.zentanor.app.data.settings

import java.util.Calendar

enum class CheckDay(val isoDay: Int, val calendarDay: Int) {
    MONDAY(1, Calendar.MONDAY),
    TUESDAY(2, Calendar.TUESDAY),
    WEDNESDAY(3, Calendar.WEDNESDAY),
    THURSDAY(4, Calendar.THURSDAY),
    FRIDAY(5, Calendar.FRIDAY),
    SATURDAY(6, Calendar.SATURDAY),
    SUNDAY(7, Calendar.SUNDAY);

    companion object {
        /**
         * Unknown or null input, e.g. 0 or 8, falls back to SUNDAY.
         */
        fun fromIso(value: Int?): CheckDay = values().firstOrNull { it.isoDay == value } ?: SUNDAY
    }
}
