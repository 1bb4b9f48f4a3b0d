/*
 * Tests PagerActivity on the server's Colors category: the favorite heart, download and its
 * permission request, share, set wallpaper, load failures and the interstitial on back. Before
 * each test favorites are empty and MainActivity.wallpapersList holds 4_2 then 4_1. The pager
 * opens at the index given by the "wallpaperPosition" extra, so position 0 is 4_2 and position 1
 * is 4_1. Results come through toasts, the content resolver, WallpaperManager and the analytics
 * log tag, and the tests wait for them with Host.settle.
 */
package com.renbelix.wallpapers.ui.pager

import android.Manifest
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.InterstitialAd
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.model.Category
import com.renbelix.wallpapers.service.repository.ProjectRepository
import com.renbelix.wallpapers.service.repository.database.AppDatabase
import com.renbelix.wallpapers.stubs.Host
import com.renbelix.wallpapers.ui.main.MainActivity
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The wallpapers of the stand-in's category "Colors": 4_2 is purple with an amber right third,
 * 4_1 red with a cyan right third.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PagerActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reference colours of the test images, named by the colours they stand for; 4_1 has a red
     * body and a cyan right third.
     */
    private val red = 0xFFC62828.toInt()
    private val purple = 0xFF6A1B9A.toInt()
    private val cyan = 0xFF00BCD4.toInt()

    @Before
    fun showColors() {
        thread { AppDatabase.getDatabase(app).clearAllTables() }.join()
        Host.server
        // The returned LiveData is not awaited; the tests read MainActivity.wallpapersList right
        // after this, so the list is expected to be set during the call.
        ProjectRepository().getWallpapersList(Category("4", "Colors", "", 2, ".png"))
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(PagerActivity::class.java, intent).setup().get()

    private fun open(position: Int) = open(Intent(app, PagerActivity::class.java).putExtra("wallpaperPosition", position))

    private fun PagerActivity.button(id: Int) = findViewById<ImageView>(id)

    /**
     * Resource id the favorite button's drawable was created from, telling the filled heart from
     * the outline.
     */
    private fun PagerActivity.heart() = shadowOf(button(R.id.imageViewFavorite).drawable).createdFromResId

    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    private fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Palette quantizes colours to 5 bits a channel. */
    private fun assertNear(expected: Int, actual: Int) = assertTrue(
        "%08x is not near %08x".format(actual, expected),
        listOf(16, 8, 0).all { abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) < 8 })

    @Test
    fun aThumbnailTapOpensThePagerThereAndPagingShowsEachFavoriteState() {
        // Makes 4_2 a favorite before the pager opens, so paging must show different heart states.
        ProjectRepository.setFavorite(app, MainActivity.wallpapersList[0])
        Host.settle { ProjectRepository.isFavorite(app, "4_2") }
        val main = Host.launch() as MainActivity
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        Host.settle { grid.childCount == 3 }
        grid.getChildAt(1).performClick()
        Host.settle { main.findViewById<RecyclerView>(R.id.recyclerView).childCount == 2 }
        // The second thumbnail is position 1, which is 4_1, not a favorite.
        main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).performClick()

        val pager = open(shadowOf(main).nextStartedActivity)
        val viewPager = pager.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(1, viewPager.currentItem)
        assertEquals(R.drawable.round_favorite_border_white_48, pager.heart())
        // Each page's background is the dominant colour of its image. ViewPager keeps the
        // neighbouring page too, but its children are not in position order, so each colour is
        // found by its red channel.
        Host.settle { (0 until viewPager.childCount).all { viewPager.getChildAt(it).background is ColorDrawable } }
        val backgrounds = (0 until viewPager.childCount).map { (viewPager.getChildAt(it).background as ColorDrawable).color }
        assertNear(red, backgrounds.first { abs(Color.red(it) - Color.red(red)) < 8 })
        assertNear(purple, backgrounds.first { abs(Color.red(it) - Color.red(purple)) < 8 })

        // Paging to 4_2 must show the filled heart without reopening.
        viewPager.currentItem = 0
        assertEquals(R.drawable.round_favorite_white_48, pager.heart())
    }

    @Test
    fun theHeartStoresThenRemovesTheFavorite() {
        val pager = open(0)
        pager.button(R.id.imageViewFavorite).performClick()
        assertEquals(R.drawable.round_favorite_white_48, pager.heart())
        Host.settle { ProjectRepository.isFavorite(app, "4_2") }

        pager.button(R.id.imageViewFavorite).performClick()
        assertEquals(R.drawable.round_favorite_border_white_48, pager.heart())
        Host.settle { !ProjectRepository.isFavorite(app, "4_2") }
        // Only the storing tap logs a wallpaper event; the removing tap logs none.
        assertEquals(listOf("event wallpaper_favorite {item_id=4_2}"), events().filter { it.contains("wallpaper_") })
    }

    /** Taps download and returns the bytes written to the new MediaStore entry. */
    private fun download(pager: PagerActivity, afterTap: () -> Unit = {}): ByteArray {
        val saved = ByteArrayOutputStream()
        // Whatever is written to the first inserted image row, MediaStore's external images uri
        // with id 1, lands in saved.
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved)
        pager.button(R.id.imageViewDownload).performClick()
        afterTap()
        Host.settle { ShadowToast.getTextOfLatestToast() == "Image saved" }
        val insert = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/Wallpapers", insert.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/jpeg", insert.getAsString(MediaStore.Images.Media.MIME_TYPE))
        return saved.toByteArray()
    }

    @Test
    fun downloadSavesAJpegOfTheImage() {
        grantStorage()
        val jpeg = download(open(1))
        // A JPEG starts with the bytes FF D8.
        assertEquals(0xFF, jpeg[0].toInt() and 0xFF)
        assertEquals(0xD8, jpeg[1].toInt() and 0xFF)
        // 60 pixels wide, so the full image is saved, not the 30-pixel thumbnail.
        assertEquals(60, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
    }

    @Test
    fun withoutThePermissionDownloadAsksAndAGrantDownloads() {
        val pager = open(1)
        download(pager) {
            // Without the permission the tap only requests it, and no toast shows yet.
            val request = shadowOf(pager).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
            assertEquals(null, ShadowToast.getTextOfLatestToast())
            grantStorage()
            // Simulates the user's grant; the download must then go ahead and end in the "Image
            // saved" toast.
            pager.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
    }

    @Test
    fun shareSavesTheImageAndOffersItToSend() {
        grantStorage()
        val pager = open(1)
        pager.button(R.id.imageViewShare).performClick()
        var chooser: Intent? = null
        // The chooser is started after the image is saved, so the test waits for it.
        Host.settle { shadowOf(pager).nextStartedActivity?.also { chooser = it } != null }

        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream is the inserted MediaStore row, not a file path.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), send.getParcelableExtra(Intent.EXTRA_STREAM))
        assertEquals("Pictures/Wallpapers", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }

    @Test
    fun setPutsTheImageOnTheScreenOverItsDominantColour() {
        grantStorage()
        val pager = open(1)
        pager.button(R.id.imageViewSet).performClick()
        Host.settle { ShadowToast.getTextOfLatestToast() == "Wallpaper set" }

        val wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        val metrics = app.resources.displayMetrics
        assertEquals(metrics.widthPixels, wallpaper.width)
        assertEquals(metrics.heightPixels, wallpaper.height)
        // At 5/6 of the width the middle row lies in the image's cyan right third, and 1/6 lies in
        // its red body.
        val x = wallpaper.width * 5 / 6
        assertEquals(cyan, wallpaper.getPixel(x, wallpaper.height / 2))
        assertEquals(red, wallpaper.getPixel(wallpaper.width / 6, wallpaper.height / 2))
        // Near the top and bottom at the same x, the pixel is near red. The image is scaled to the
        // screen width, and the bands above and below it are filled with its dominant colour.
        assertNear(red, wallpaper.getPixel(x, 2))
        assertNear(red, wallpaper.getPixel(x, wallpaper.height - 3))
        assertEquals(listOf("event wallpaper_set {item_id=4_1}"), events().filter { it.contains("wallpaper_") })
    }

    @Test
    fun anImageThatCannotBeLoadedIsReportedAndCrashesNothing() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        grantStorage()
        // A count of 3 puts 4_3 first, an id the server has no image for.
        ProjectRepository().getWallpapersList(Category("4", "Colors", "", 3, ".png"))
        assertEquals("4_3", MainActivity.wallpapersList[0].id) // the stand-in has no 4_3
        val pager = open(0)
        // The "Result" extra opens the pager in pick mode, as MainActivity does when started for a
        // result.
        val picking = open(Intent(app, PagerActivity::class.java).putExtra("wallpaperPosition", 0).putExtra("Result", true))
        pager.button(R.id.imageViewDownload).performClick()
        Host.settle { ShadowToast.getTextOfLatestToast() == "Image not saved" }
        pager.button(R.id.imageViewShare).performClick()
        picking.button(R.id.imageViewSet).performClick()
        pager.button(R.id.imageViewSet).performClick()
        // Download, share, pick and set must each fail with a toast or silently, and none may
        // throw on any thread.
        Host.settle { ShadowToast.getTextOfLatestToast() == "Wallpaper not set" }

        // A failed share starts no chooser, and a failed pick does not finish the picking pager.
        assertEquals(null, shadowOf(pager).nextStartedActivity)
        assertFalse(picking.isFinishing)
        // The default handler is put back before the assertion, so a failing check does not leave
        // the collector installed.
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), crashes)
    }

    private fun PagerActivity.ad(): InterstitialAd =
        PagerActivity::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.get(this) as InterstitialAd

    @Test
    fun backShowsTheAdEveryFourthTimeAndItsCloseFinishes() {
        // The counter lives in MainActivity's companion, so earlier tests' back presses would
        // shift it; it is reset first.
        MainActivity.interstitialCounter = 0
        val first = open(0)
        first.onBackPressed()
        // With the counter at 0 the ad is shown. InterstitialAd.show() clears isLoaded and calls
        // onAdClosed at once, and that close finishes the pager.
        assertFalse(first.ad().isLoaded)
        assertTrue(first.isFinishing)

        val second = open(0)
        second.onBackPressed()
        // The second back does not show the ad, which stays loaded, and still finishes directly.
        assertTrue(second.ad().isLoaded)
        assertTrue(second.isFinishing)
        // Each back raises the counter by one, whether or not the ad was shown.
        assertEquals(2, MainActivity.interstitialCounter)
    }
}
