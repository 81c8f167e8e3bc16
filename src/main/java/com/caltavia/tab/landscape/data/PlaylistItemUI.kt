/*
 * The item fields as the UI takes them, without screenId.
 */
package com.caltavia.tab.landscape.data

data class PlaylistItemUI(
    val id: Int,
    val title: String,
    val type: String,
    val url: String,
    val duration: Int,
    val localPath: String?
)
