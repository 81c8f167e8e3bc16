/*
 * Room row in playlist_items for one playlist item, keyed by id and tied to its screen by
 * screenId; localPath defaults to null.
 */
package com.caltavia.tab.landscape.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlist_items")
data class PlaylistItemEntity(
    @PrimaryKey val id: Int,
    val screenId: Int,
    val title: String,
    val type: String,
    val url: String,
    val duration: Int,
    val localPath: String? = null
)
