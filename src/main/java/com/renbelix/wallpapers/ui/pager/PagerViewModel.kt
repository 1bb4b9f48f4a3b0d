/*
 * Carries out pager actions on the wallpaper at a given position: saving, sharing, setting or
 * picking it through background tasks, and reading or storing its favorite state through
 * ProjectRepository. Each method indexes the shared wallpapersList, so position must be valid in
 * that list when called or the lookup throws. Analytics events are sent right after a task is
 * started, not when it ends, so they are counted even if the task later fails.
 */
package com.renbelix.wallpapers.ui.pager

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.repository.ProjectRepository
import com.renbelix.wallpapers.ui.main.MainActivity.Companion.wallpapersList
import com.renbelix.wallpapers.utils.AnalyticsHelper
import com.renbelix.wallpapers.utils.PickImageTask
import com.renbelix.wallpapers.utils.SaveImageTask
import com.renbelix.wallpapers.utils.SetImageTask
import com.renbelix.wallpapers.utils.ShareImageTask

class PagerViewModel : ViewModel()
{
    fun downloadImage(context: Context, position: Int)
    {
        val url = wallpapersList[position].url

        SaveImageTask(context).execute(url)

        AnalyticsHelper.reportSaveWallpaper(context, wallpapersList[position].id)
    }

    fun shareImage(context: Context, position: Int)
    {
        val url = wallpapersList[position].url

        ShareImageTask(context).execute(url)

        AnalyticsHelper.reportShareWallpaper(context, wallpapersList[position].id)
    }

    fun setFavorite(context: Context, position: Int)
    {
        ProjectRepository.setFavorite(context, wallpapersList[position])
    }

    private fun isFavorite(context: Context, position: Int): Boolean =
        ProjectRepository.isFavorite(context, wallpapersList[position].id)

    fun validateFavoriteImage(context: Context, position: Int, imageViewFavorite: ImageView)
    {
        // Picks the drawable that matches the favorite state currently stored for this wallpaper.
        if (isFavorite(context, position))
            imageViewFavorite.setImageResource(R.drawable.round_favorite_white_48)
        else
            imageViewFavorite.setImageResource(R.drawable.round_favorite_border_white_48)
    }

    fun toggleFavoriteImage(context: Context, position: Int, imageViewFavorite: ImageView)
    {
        // Shows the drawable opposite to the stored state: a stored favorite gets the border
        // drawable, the reverse of what validateFavoriteImage shows.
        if (isFavorite(context, position))
            imageViewFavorite.setImageResource(R.drawable.round_favorite_border_white_48)
        else
            imageViewFavorite.setImageResource(R.drawable.round_favorite_white_48)
    }

    fun setWallpaper(activity: Activity, position: Int, pickImage: Boolean)
    {
        val url = wallpapersList[position].url

        // With pickImage true, PickImageTask sends the image back to the calling activity and
        // finishes it, casting the activity to PagerActivity; otherwise SetImageTask runs.
        when
        {
            !pickImage ->
                SetImageTask(
                    activity
                ).execute(url)
            else ->
                PickImageTask(
                    activity
                ).execute(url)
        }

        AnalyticsHelper.reportSetWallpaper(activity, wallpapersList[position].id)
    }
}
