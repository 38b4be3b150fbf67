package com.zentanor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TheftEventDao {
    /** Most recent events first. */
    @Query("SELECT * FROM theft_events ORDER BY timestamp DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<TheftEvent>>

    /** All events since the given epoch millis, newest first. */
    @Query("SELECT * FROM theft_events WHERE timestamp >= :since ORDER BY timestamp DESC")
    fun observeSince(since: Long): Flow<List<TheftEvent>>

    /** Every event ever logged, newest first. */
    @Query("SELECT * FROM theft_events ORDER BY timestamp DESC")
    fun observeAll(): Flow<List<TheftEvent>>

    /**
     * A new event has id 0 and gets a generated id, so REPLACE only takes effect when an existing
     * non-zero id is passed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: TheftEvent)

    /**
     * Trim log to keep it from growing unbounded. Call after inserts. Keeps the newest keep rows
     * by timestamp; rows tied at the cutoff are kept or dropped arbitrarily. keep = 0 empties the
     * table.
     */
    @Query(
        """
        DELETE FROM theft_events
        WHERE id NOT IN (
            SELECT id FROM theft_events ORDER BY timestamp DESC LIMIT :keep
        )
        """
    )
    suspend fun trim(keep: Int)

    @Query("DELETE FROM theft_events WHERE playerId = :playerId")
    suspend fun deleteForPlayer(playerId: String)

    /** Wipe the whole journal. */
    @Query("DELETE FROM theft_events")
    suspend fun clearAll()

    /** Updates the nickname stored on all events of the given player. */
    @Query("UPDATE theft_events SET nickname = :nickname WHERE playerId = :playerId")
    suspend fun updateNickname(playerId: String, nickname: String)
}
