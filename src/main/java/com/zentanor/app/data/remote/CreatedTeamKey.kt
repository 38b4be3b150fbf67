package com.zentanor.app.data.remote

/** 一个空间内的通行码。 */
data class CreatedTeamKey(
    val id: String,
    val key: String,
    val label: String,
    val role: String,
)
