package com.zentanor.app.data.remote

/** 创建空间的结果：通行码 + 空间 ID。 */
data class CreatedWorkspace(
    val key: String,
    val workspaceId: String,
)
