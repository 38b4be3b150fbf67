/*
 * Room data-access interface for the players table. The repository uses it for lookups, inserts
 * and updates during a merge, and for live lists and counts through Flow.
 */
package com.zentanor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlayerDao {
    /**
     * Rows are sorted by role and then by nickname, and the Flow emits again whenever the table
     * changes.
     */
    @Query("SELECT * FROM players ORDER BY role, nickname")
    fun observeAll(): Flow<List<Player>>

    @Query("SELECT * FROM players ORDER BY role, nickname")
    suspend fun getAll(): List<Player>

    @Query("SELECT * FROM players WHERE id = :id")
    suspend fun getById(id: String): Player?

    @Query("SELECT * FROM players WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getByRemoteId(remoteId: String): Player?

    @Query("SELECT EXISTS(SELECT 1 FROM players WHERE id = :id)")
    suspend fun exists(id: String): Boolean

    /**
     * REPLACE overwrites a row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(player: Player)

    @Update
    suspend fun update(player: Player)

    @Query("DELETE FROM players WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM players WHERE remoteId = :remoteId")
    suspend fun deleteByRemoteId(remoteId: String)

    @Query("SELECT COUNT(*) FROM players")
    fun observeCount(): Flow<Int>

    @Query("UPDATE players SET remoteId = NULL")
    suspend fun clearRemoteIds()

    /**
     * A row with a lastUpdated of zero or less counts as stale whatever the threshold, so 0 is
     * included even when the threshold is 0.
     */
    @Query("SELECT COUNT(*) FROM players WHERE lastUpdated < :threshold OR lastUpdated <= 0")
    suspend fun countStale(threshold: Long): Int

    @Query("SELECT * FROM players WHERE lastUpdated < :threshold OR lastUpdated <= 0")
    suspend fun getStale(threshold: Long): List<Player>
}
