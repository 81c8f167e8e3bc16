/*
 * Room database with the screens and playlist_items tables; getDatabase builds one process-wide
 * instance lazily and hands it out to every caller.
 */
package com.caltavia.tab.landscape.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ScreenEntity::class, PlaylistItemEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun screenDao(): ScreenDao
    abstract fun playlistItemDao(): PlaylistItemDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The second null check inside synchronized stops two threads that both saw null from
         * building two databases; applicationContext keeps the singleton from holding on to an
         * activity.
         */
        fun getDatabase(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "vypa_db")
                .build()
                .also { INSTANCE = it }
        }
    }
}
