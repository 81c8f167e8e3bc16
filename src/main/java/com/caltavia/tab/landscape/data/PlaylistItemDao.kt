/*
 * Room queries over playlist_items: a one-shot read and a Flow of one screen's rows, a bulk insert
 * that replaces rows by id, and a delete of the whole table.
 */
package com.caltavia.tab.landscape.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistItemDao {
    @Query("SELECT * FROM playlist_items WHERE screenId = :screenId")
    suspend fun getPlaylistByScreen(screenId: Int): List<PlaylistItemEntity>

    @Query("DELETE FROM playlist_items")
    suspend fun clearAll()

    /**
     * REPLACE overwrites any row with the same id, so inserting an item again with a localPath
     * updates it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<PlaylistItemEntity>)

    @Query("SELECT * FROM playlist_items WHERE screenId = :screenId")
    fun observePlaylist(screenId: Int): Flow<List<PlaylistItemEntity>>
}
