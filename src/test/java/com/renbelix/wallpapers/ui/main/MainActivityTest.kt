/*
 * Drives MainActivity under Robolectric with Host's server. It checks the categories grid, a
 * recycled row keeping its icon colour, the category and favorites lists, the pick-and-return flow
 * and the analytics uuid. Results arrive asynchronously, so the helpers wait with Host.settle
 * until the grid shows the expected number of laid-out rows. Favorites are cleared before each
 * test, so the favorites list starts empty.
 */
package com.renbelix.wallpapers.ui.main

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.adapter.CategoriesAdapter
import com.renbelix.wallpapers.service.model.Category
import com.renbelix.wallpapers.service.model.Wallpaper
import com.renbelix.wallpapers.service.repository.ProjectRepository
import com.renbelix.wallpapers.service.repository.database.AppDatabase
import com.renbelix.wallpapers.stubs.Host
import com.renbelix.wallpapers.ui.pager.PagerActivity
import java.io.File
import java.net.ServerSocket
import java.time.Duration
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
        // Room refuses the main thread, so the clear runs on a separate thread that join waits
        // for.
        thread { AppDatabase.getDatabase(app).clearAllTables() }.join()
    }

    private fun MainActivity.shown(): RecyclerView = findViewById(R.id.recyclerView)

    /** Waits until the screen shows count items and returns them. */
    private fun MainActivity.items(count: Int): List<View> {
        // Waits for both the adapter count and the laid-out children, since getChildAt sees only
        // views already laid out.
        Host.settle { shown().adapter?.itemCount == count && shown().childCount == count }
        return (0 until count).map { shown().getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTheCategoriesWithNamesAndCounts() {
        val activity = Host.launch() as MainActivity
        // Each row is the title and the count, joined with a space; every category of the server
        // has 2 wallpapers.
        assertEquals(listOf("Simple 2", "Colors 2", "Nature 2"),
            activity.items(3).map { it.text(R.id.textViewTitle) + " " + it.text(R.id.textViewCount) })
    }

    @Test
    fun anIconWithoutADominantColourStillShows() {
        val activity = Host.launch() as MainActivity
        activity.items(3)
        // A data URI as the icon, named clear, stands for an icon from which no dominant colour
        // can be taken.
        val clear = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAADElEQVR42mNgoBwAAABEAAHpHptRAAAAAElFTkSuQmCC"
        // Replaces the grid's adapter with a single category using that icon; the row must still
        // get a drawable and keep its count.
        activity.shown().adapter = CategoriesAdapter(listOf(Category("4", "Colors", clear, 2, ".png")), activity)
        val row = activity.items(1)[0]
        Host.settle { row.findViewById<ImageView>(R.id.imageViewIcon).drawable != null }
        assertEquals("2", row.text(R.id.textViewCount))
    }

    @Test
    fun aRecycledRowKeepsItsNewIconWhenTheOldOneArrivesLate() {
        val activity = Host.launch() as MainActivity
        activity.items(3)
        // Listens without ever answering by itself, so the first icon's request hangs until the
        // test writes a reply; soTimeout bounds accept to 20 seconds.
        val late = ServerSocket(0).apply { soTimeout = 20_000 }
        val colors = Category("4", "Colors", Host.server.url + "/v0/b/local/o/categories%2F4_colors.png", 2, ".png")
        // Position 0's icon comes from the silent socket and position 1's from Host's server.
        val adapter = CategoriesAdapter(listOf(Category("1", "Simple", "http://localhost:${late.localPort}/1.png", 2, ".png"), colors), activity)
        // One holder bound twice imitates RecyclerView recycling a row: the first bind starts the
        // slow load, and accept shows that its request has arrived.
        val holder = adapter.onCreateViewHolder(activity.shown(), 0)
        adapter.onBindViewHolder(holder, 0)
        val answer = late.accept()
        adapter.onBindViewHolder(holder, 1)
        // The rebound row's background becomes the colour taken from the Colors icon; this colour
        // is remembered as shown.
        Host.settle { holder.background.background is ColorDrawable }
        val shown = (holder.background.background as ColorDrawable).color

        val icon = File("stubs/server/data/categories/1_simple.png").readBytes()
        // Only now does the old request get its reply, a full HTTP response carrying the Simple
        // icon.
        answer.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${icon.size}\r\n\r\n".toByteArray() + icon)
        // Runs the main looper and real time for about two seconds in 50 ms steps, so that a late
        // result would reach the holder if it were going to.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        // The late icon must not overwrite the colour of the row's current binding.
        assertEquals(shown, (holder.background.background as ColorDrawable).color)
        answer.close()
        late.close()
    }

    @Test
    fun aCategoryTapShowsItsThumbnailsAndBackReturnsToTheGrid() {
        val activity = Host.launch() as MainActivity
        // Row 1 is Colors, so the list shows its two thumbnails, 4_2 first.
        activity.items(3)[1].performClick()

        activity.items(2)
        assertEquals(listOf("4_2", "4_1"), MainActivity.wallpapersList.map { it.id })
        assertEquals("Colors", activity.supportActionBar!!.title)
        // The analytics class used in the tests logs each event under this tag, so the log shows
        // the category_view event with the category id.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event category_view {item_id=4}" })

        activity.onBackPressed()
        assertEquals("Simple", activity.items(3)[0].text(R.id.textViewTitle))
    }

    @Test
    fun theFavoriteItemListsTheStoredFavorites() {
        val activity = Host.launch() as MainActivity
        activity.items(3)
        shadowOf(activity).clickMenuItem(R.id.favorite)
        // Favorites were cleared before the test, so the list is empty but titled Favorite.
        activity.items(0)
        assertEquals("Favorite", activity.supportActionBar!!.title)

        val wallpaper = Wallpaper("4_1", "thumb", "image")
        ProjectRepository.setFavorite(activity, wallpaper)
        // Toggled in the background, so the test waits until the row is stored before opening the
        // list again.
        Host.settle { ProjectRepository.isFavorite(activity, "4_1") }
        shadowOf(activity).clickMenuItem(R.id.favorite)
        activity.items(1)
        // Opening favorites replaces wallpapersList with the stored favorites, so the pager pages
        // through them.
        assertEquals(listOf(wallpaper), MainActivity.wallpapersList)
    }

    @Test
    fun startedForAResultItReturnsThePickedImage() {
        Host.server
        // Saving the picked image writes to storage, so the permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // A calling activity makes MainActivity count as started for a result, which switches the
        // thumbnail tap to pick mode.
        shadowOf(controller.get()).setCallingActivity(ComponentName("com.example.caller", "com.example.caller.Caller"))
        val activity = controller.setup().get()
        activity.items(3)[1].performClick()
        activity.items(2)[0].performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        // Request code 1 is the one onActivityResult checks before passing the result on.
        assertEquals(1, started.requestCode)
        val pager = Robolectric.buildActivity(PagerActivity::class.java, started.intent).setup().get()
        // Pick mode hides download and share; only set remains, and it returns the image instead
        // of setting a wallpaper.
        assertEquals(View.GONE, pager.findViewById<View>(R.id.imageViewDownload).visibility)
        assertEquals(View.GONE, pager.findViewById<View>(R.id.imageViewShare).visibility)
        pager.findViewById<View>(R.id.imageViewSet).performClick()
        Host.settle { pager.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pager).resultCode)

        // Delivers the pager's result to MainActivity, which must finish with RESULT_OK and the
        // same intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pager).resultIntent)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The "result" extra holds a MediaStore content uri of the image saved under
        // Pictures/Wallpapers.
        val picked = shadowOf(activity).resultIntent.getParcelableExtra<Uri>("result")!!
        assertEquals("Pictures/Wallpapers", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString("relative_path"))
        assertTrue(picked.toString().startsWith("content://media/external/images/media/"))
    }

    @Test
    fun aSecondStartKeepsTheUuid() {
        // Robolectric has already run the application's onCreate once; a second run must reuse the
        // uuid kept in preferences, so both logged user properties are equal.
        app.onCreate()
        val uuid = app.getSharedPreferences("mb.wallpapers", Context.MODE_PRIVATE).getString("uuid", null)
        val set = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("user property uuid=") }
        assertEquals(listOf("user property uuid=$uuid", "user property uuid=$uuid"), set)
    }
}
