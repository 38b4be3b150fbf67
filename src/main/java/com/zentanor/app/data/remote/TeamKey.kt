/*
 * Holds one team key's id, label, role, timestamps and whether it is the current key.
 */
package com.zentanor.app.data.remote

/** One team key. */
data class TeamKey(
    val id: String,
    val label: String,
    val role: String,
    val createdAt: Long = 0,
    val lastUsedAt: Long = 0,
    val isCurrent: Boolean = false,
) {
    /**
     * Every role string, known or not, comes back unchanged, so this label always equals role.
     */
    val roleLabel: String
        get() = when (role) {
            "owner" -> "owner"
            "editor" -> "editor"
            "viewer" -> "viewer"
            else -> role
        }
}
