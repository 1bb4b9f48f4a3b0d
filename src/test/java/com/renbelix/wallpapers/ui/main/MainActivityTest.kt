package com.renbelix.wallpapers.ui.main

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.model.Wallpaper
import com.renbelix.wallpapers.service.repository.ProjectRepository
import com.renbelix.wallpapers.service.repository.database.AppDatabase
import com.renbelix.wallpapers.stubs.Host
import com.renbelix.wallpapers.ui.pager.PagerActivity
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearFavorites() {
        thread { AppDatabase.getDatabase(app).clearAllTables() }.join()
    }

    private fun MainActivity.shown(): RecyclerView = findViewById(R.id.recyclerView)

    /** Waits until the screen shows count items and returns them. */
    private fun MainActivity.items(count: Int): List<View> {
        Host.settle { shown().adapter?.itemCount == count && shown().childCount == count }
        return (0 until count).map { shown().getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTheCategoriesWithNamesAndCounts() {
        val activity = Host.launch() as MainActivity
        assertEquals(listOf("Simple 2", "Colors 2", "Nature 2"),
            activity.items(3).map { it.text(R.id.textViewTitle) + " " + it.text(R.id.textViewCount) })
    }

    @Test
    fun aCategoryTapShowsItsThumbnailsAndBackReturnsToTheGrid() {
        val activity = Host.launch() as MainActivity
        activity.items(3)[1].performClick()

        activity.items(2)
        assertEquals(listOf("4_2", "4_1"), MainActivity.wallpapersList.map { it.id })
        assertEquals("Colors", activity.supportActionBar!!.title)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event category_view {item_id=4}" })

        activity.onBackPressed()
        assertEquals("Simple", activity.items(3)[0].text(R.id.textViewTitle))
    }

    @Test
    fun theFavoriteItemListsTheStoredFavorites() {
        val activity = Host.launch() as MainActivity
        activity.items(3)
        shadowOf(activity).clickMenuItem(R.id.favorite)
        activity.items(0)
        assertEquals("Favorite", activity.supportActionBar!!.title)

        val wallpaper = Wallpaper("4_1", "thumb", "image")
        ProjectRepository.setFavorite(activity, wallpaper)
        Host.settle { ProjectRepository.isFavorite(activity, "4_1") }
        shadowOf(activity).clickMenuItem(R.id.favorite)
        activity.items(1)
        assertEquals(listOf(wallpaper), MainActivity.wallpapersList)
    }

    @Test
    fun startedForAResultItReturnsThePickedImage() {
        Host.server
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        shadowOf(controller.get()).setCallingActivity(ComponentName("com.example.caller", "com.example.caller.Caller"))
        val activity = controller.setup().get()
        activity.items(3)[1].performClick()
        activity.items(2)[0].performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        val pager = Robolectric.buildActivity(PagerActivity::class.java, started.intent).setup().get()
        assertEquals(View.GONE, pager.findViewById<View>(R.id.imageViewDownload).visibility)
        assertEquals(View.GONE, pager.findViewById<View>(R.id.imageViewShare).visibility)
        pager.findViewById<View>(R.id.imageViewSet).performClick()
        Host.settle { pager.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pager).resultCode)

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pager).resultIntent)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = shadowOf(activity).resultIntent.getParcelableExtra<Uri>("result")!!
        assertEquals("Pictures/Wallpapers", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString("relative_path"))
        assertTrue(picked.toString().startsWith("content://media/external/images/media/"))
    }

    @Test
    fun aSecondStartKeepsTheUuid() {
        app.onCreate()
        val uuid = app.getSharedPreferences("mb.wallpapers", Context.MODE_PRIVATE).getString("uuid", null)
        val set = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("user property uuid=") }
        assertEquals(listOf("user property uuid=$uuid", "user property uuid=$uuid"), set)
    }
}
