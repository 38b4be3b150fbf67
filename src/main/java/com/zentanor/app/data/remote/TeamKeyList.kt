package com.zentanor.app.data.remote

/** Team keys together with the id of the current one. */
data class TeamKeyList(
    val currentKeyId: String,
    val keys: List<TeamKey>,
)
