/*
 * Room queries on the favorites table. They block, so callers and tests run them off the main
 * thread.
 */
package com.renbelix.wallpapers.service.repository.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WallpaperDao {
    @Query("SELECT * FROM favorites")
    fun getFavorites(): List<WallpaperEntity>

    /**
     * Empty when the id is not stored, otherwise one row, since id is the primary key.
     */
    @Query("SELECT * FROM favorites WHERE id = :id")
    fun isFavorite(id: String): List<WallpaperEntity>

    /**
     * Storing an id again overwrites its row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: WallpaperEntity)

    @Delete
    fun delete(item: WallpaperEntity)
}
