package com.zentanor.app.data.remote

/** Key and workspace id from creating or restoring a workspace. */
data class CreatedWorkspace(
    val key: String,
    val workspaceId: String,
)
