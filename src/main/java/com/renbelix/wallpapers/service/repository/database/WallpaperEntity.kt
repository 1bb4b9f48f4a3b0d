/*
 * Room row of the favorites table, keyed by wallpaper id, with the same fields as Wallpaper.
 */
package com.renbelix.wallpapers.service.repository.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class WallpaperEntity(@PrimaryKey val id: String, val thumbnailUrl: String, val url: String)
