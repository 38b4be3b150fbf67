/*
 * Lists the selectable color themes, each with a full display name and a shorter label.
 */
package com.zentanor.app.data.settings

enum class AppTheme {
    AURORA,
    MIDNIGHT,
    OCEAN,
    SUNSET,
    FOREST;

    val displayName: String
        get() = when (this) {
            AURORA -> "Aurora"
            MIDNIGHT -> "Midnight"
            OCEAN -> "Ocean"
            SUNSET -> "Sunset"
            FOREST -> "Forest"
        }

    /**
     * Only MIDNIGHT differs from displayName here, shortened to "Night".
     */
    val shortLabel: String
        get() = when (this) {
            AURORA -> "Aurora"
            MIDNIGHT -> "Night"
            OCEAN -> "Ocean"
            SUNSET -> "Sunset"
            FOREST -> "Forest"
        }
}
