/*
 * Provides one shared Room database for the players and theft_events tables at schema version 4.
 * Callers get it through get, which builds it once with the three migrations chained, so a version
 * 1, 2 or 3 file is upgraded step by step to 4.
 */
package com.zentanor.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Player::class, TheftEvent::class],
    version = 4,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playerDao(): PlayerDao
    abstract fun theftEventDao(): TheftEventDao

    companion object {
        /**
         * Volatile so a thread that reads outside the lock sees an instance another thread has
         * published.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE players ADD COLUMN remoteId TEXT")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column types and indexes must match what Room expects for TheftEvent, or
                // opening the database fails schema validation.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `theft_events` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `playerId` TEXT NOT NULL,
                        `nickname` TEXT NOT NULL,
                        `delta` INTEGER NOT NULL,
                        `theftsAfter` INTEGER NOT NULL,
                        `timestamp` INTEGER NOT NULL,
                        `source` TEXT NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_theft_events_playerId` ON `theft_events` (`playerId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_theft_events_timestamp` ON `theft_events` (`timestamp`)")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get NULL in both new columns, which fits the optional avatar
                // fields.
                db.execSQL("ALTER TABLE players ADD COLUMN avatarEmoji TEXT")
                db.execSQL("ALTER TABLE players ADD COLUMN avatarUrl TEXT")
            }
        }

        /**
         * The second INSTANCE check inside synchronized stops two threads that both saw null from
         * building two databases, and applicationContext avoids holding on to an Activity.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "zentanor.db",
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
