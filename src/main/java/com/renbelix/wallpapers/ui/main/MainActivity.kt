/*
 * Hosts the main screen's fragments. It starts with the categories grid, opens the favorites from
 * the options menu, and passes a picked image back to the app that started it. Its companion holds
 * process-wide state that other screens read: the last shown wallpaper list, the selected category
 * and the interstitial counter. This state survives the activity, so it keeps its values between
 * screens and starts.
 */
package com.renbelix.wallpapers.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.model.Category
import com.renbelix.wallpapers.service.model.Wallpaper

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The list shown last; the pager pages through it by position.
         */
        var wallpapersList: List<Wallpaper> = ArrayList()
            /**
             * Outside code writes this only through setWallpapersList.
             */
            private set
        /**
         * Must be set before ListFragment reads it for a category list; an earlier read throws
         * UninitializedPropertyAccessException.
         */
        lateinit var selectedCategory: Category
        /**
         * The pager's back handling raises this; PagerActivityTest expects 2 after two backs from
         * 0.
         */
        var interstitialCounter = 0

        fun setWallpapersList(list: List<Wallpaper>) {
            wallpapersList = list
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // On recreation the fragment manager restores the earlier fragments, so MainFragment is
        // added only on a fresh start. commitNow makes it present before onCreate returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, MainFragment.newInstance())
                    .commitNow()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.favorite) {
            // Same activity-scoped model the fragments use, so they see the favorites request.
            ViewModelProviders.of(this)[MainViewModel::class.java].showFavoritesList(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The pager opened in pick mode (request code 1) returns the picked image's uri, which goes
     * back to the app that started this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or any other request code is left to super, and this activity stays
        // open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }
}
