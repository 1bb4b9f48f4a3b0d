/*
 * Loads category, wallpaper and favorite lists as LiveData from a new ProjectRepository on each
 * request, and drives navigation inside MainActivity. The list and favorites screens are the same
 * ListFragment swapped into R.id.container, told apart only by the boolean under
 * Const.bundle_favorite_list. The wallpaper pager is opened as PagerActivity with the tapped
 * position. Every method that takes a Context casts it to MainActivity, so it must be called with
 * that activity. Each getter overwrites its lateinit field, so the field holds the most recent
 * LiveData and throws if read before its getter has run.
 */
package com.renbelix.wallpapers.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.model.Category
import com.renbelix.wallpapers.service.model.Wallpaper
import com.renbelix.wallpapers.service.repository.ProjectRepository
import com.renbelix.wallpapers.ui.pager.PagerActivity
import com.renbelix.wallpapers.utils.Const

class MainViewModel : ViewModel() {

    lateinit var categoriesObservable: LiveData<List<Category>>
    lateinit var wallpapersObservable: LiveData<List<Wallpaper>>
    lateinit var favoritesObservable: LiveData<List<Wallpaper>>

    /**
     * Each call makes a fresh repository and replaces wallpapersObservable, so earlier observers
     * keep the old LiveData.
     */
    fun getWallpapersList(category: Category): LiveData<List<Wallpaper>> {
        wallpapersObservable = ProjectRepository().getWallpapersList(category)
        return wallpapersObservable
    }

    /**
     * position is the page index PagerFragment opens at in MainActivity.wallpapersList.
     */
    fun showWallpaper(context: Context, position: Int, wallpaperImage: ImageView) {
        val act = context as MainActivity
        // The tapped thumbnail is the shared element for the transition, paired by the name
        // "imageMain".
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(act, wallpaperImage, "imageMain")
        val intent = Intent(context, PagerActivity::class.java)
        intent.putExtra(Const.bundle_wallpaper_position, position)
        // A non-null callingActivity means MainActivity was itself started for a result. The pager
        // is then started for a result too, with no transition, and the "Result" extra makes
        // PagerFragment hide download and share and set pickImage.
        if (act.callingActivity == null) {
            context.startActivity(intent, options.toBundle())
        } else {
            intent.putExtra("Result", true)
            act.startActivityForResult(intent, 1)
        }
    }


    fun getCategories(): LiveData<List<Category>> {
        categoriesObservable = ProjectRepository().getCategories()
        return categoriesObservable
    }

    fun showWallpapersList(context: Context, title: String) {
        val fragment = ListFragment.newInstance()
        val favorite = Bundle()
        // false selects the regular wallpaper list; showFavoritesList passes true with otherwise
        // identical steps.
        favorite.putBoolean(Const.bundle_favorite_list, false)
        fragment.arguments = favorite
        val act = context as MainActivity
        // replace plus addToBackStack lets Back return to the previous screen; both list kinds
        // share the tag "ListFragment".
        act.supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, "ListFragment")
                .addToBackStack(null)
                .commit()
        act.supportActionBar?.title = title
    }

    fun showFavoritesList(context: Context) {
        val fragment = ListFragment.newInstance()
        val favorite = Bundle()
        favorite.putBoolean(Const.bundle_favorite_list, true)
        fragment.arguments = favorite
        val act = context as MainActivity
        act.supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, "ListFragment")
                .addToBackStack(null)
                .commit()
        act.supportActionBar?.title = context.getString(R.string.favorite)
    }

    /**
     * Like the other getters, this replaces the stored LiveData with a new repository result.
     */
    fun getFavoritesList(context: Context): LiveData<List<Wallpaper>> {
        favoritesObservable = ProjectRepository().getFavoritesList(context)
        return favoritesObservable
    }

}
