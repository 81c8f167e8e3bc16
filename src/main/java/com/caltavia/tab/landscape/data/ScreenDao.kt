/*
 * Room queries for the screens table, plus a delete of every playlist_items row.
 */
package com.caltavia.tab.landscape.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScreenDao {
    /**
     * The highest rowid is the most recently inserted row; the result is null when the table is
     * empty.
     */
    @Query("SELECT * FROM screens ORDER BY rowid DESC LIMIT 1")
    suspend fun getLastScreen(): ScreenEntity?

    @Query("DELETE FROM screens")
    suspend fun clearScreens()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertScreen(screen: ScreenEntity)

    /**
     * Deletes the playlist items of every screen, not only one screen's.
     */
    @Query("DELETE FROM playlist_items")
    suspend fun clearPlaylist()
}
