package com.zentanor.app.data

/**
 * Role of a player; [storageKey] is the label kept in local storage.
 */
enum class PlayerRole(val storageKey: String) {
    /**
     * These labels are what gets stored, and fromStorage matches against them, so renaming one
     * leaves existing stored values read back as PLAYER.
     */
    LEADER("Глава"),
    DEPUTY("Зам. главы"),
    ADMIN("Админ"),
    PLAYER("Игрок");

    /**
     * LEADER is sent as "HEAD", which fromServer maps back to LEADER, so every role survives the
     * round trip.
     */
    fun toServerRole(): String = when (this) {
        LEADER -> "HEAD"
        DEPUTY -> "DEPUTY"
        ADMIN -> "ADMIN"
        PLAYER -> "PLAYER"
    }

    companion object {
        /** Matches either the stored label or the enum name, ignoring case; falls back to [PLAYER]. */
        fun fromStorage(value: String?): PlayerRole {
            if (value == null) return PLAYER
            return entries.firstOrNull {
                it.storageKey.equals(value, ignoreCase = true) ||
                    it.name.equals(value, ignoreCase = true)
            } ?: PLAYER
        }

        /** Server role may be a stable key such as HEAD or a localized role title. */
        fun fromServer(value: String?): PlayerRole {
            // Null, blank and unknown values all yield PLAYER. Uppercasing also covers Cyrillic
            // titles, so "Глава" becomes "ГЛАВА".
            val normalized = value?.trim()?.uppercase() ?: return PLAYER
            return when (normalized) {
                "HEAD", "LEADER", "ГЛАВА" -> LEADER
                "DEPUTY", "ЗАМ. ГЛАВЫ" -> DEPUTY
                "ADMIN", "АДМИН" -> ADMIN
                else -> PLAYER
            }
        }
    }
}
