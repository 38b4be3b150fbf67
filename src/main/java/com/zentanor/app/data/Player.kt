package com.zentanor.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Игрок. role — роль игрока, thefts — текущее количество краж.
 * remoteId — id на удалённой стороне для синка. null — локальный игрок.
 * avatarEmoji / avatarUrl — кастомный аватар, может отсутствовать.
 */
@Entity(tableName = "players")
data class Player(
    @PrimaryKey val id: String,
    val nickname: String,
    val role: String,
    val thefts: Int,
    val lastUpdated: Long,
    val remoteId: String? = null,
    val avatarEmoji: String? = null,
    val avatarUrl: String? = null,
)
