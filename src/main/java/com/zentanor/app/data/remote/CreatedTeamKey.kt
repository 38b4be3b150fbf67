package com.zentanor.app.data.remote

/** A team key just created in the workspace, with its secret. */
data class CreatedTeamKey(
    val id: String,
    val key: String,
    val label: String,
    val role: String,
)
