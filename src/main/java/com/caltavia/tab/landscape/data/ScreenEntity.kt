/*
 * Room entity for one row of the "screens" table, keyed by id, holding pairing, playlist, status
 * and optional jwt and pusher settings.
 */
package com.caltavia.tab.landscape.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room maps each constructor property to a column; nullable fields become nullable columns, all
 * others NOT NULL.
 */
@Entity(tableName = "screens")
data class ScreenEntity(
    @PrimaryKey val id: Int,
    val userId: Int,
    val name: String,
    val lastSeen: String,
    val assignedPlaylist: Int,
    val isPaired: Int,
    val type: String?,
    val createdAt: String,
    val status: String,
    val jwt: String?,
    val pusherKey: String?,
    val pusherCluster: String?
)
