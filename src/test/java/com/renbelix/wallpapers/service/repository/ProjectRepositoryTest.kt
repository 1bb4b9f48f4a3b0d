/*
 * Checks ProjectRepository against the server that Host provides and against the favorites
 * database. The checks cover where categories come from and the built-in fallback list. They also
 * cover how a category's wallpaper list is named, ordered and published to MainActivity, and the
 * favorite toggle. Each value comes from LiveData or a background write, so every check first
 * waits with Host.settle until it is there.
 */
package com.renbelix.wallpapers.service.repository

import androidx.lifecycle.LiveData
import com.renbelix.wallpapers.service.model.Category
import com.renbelix.wallpapers.service.model.Wallpaper
import com.renbelix.wallpapers.service.repository.database.AppDatabase
import com.renbelix.wallpapers.stubs.Host
import com.renbelix.wallpapers.stubs.StorageServer
import com.renbelix.wallpapers.ui.main.MainActivity
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectRepositoryTest {

    /**
     * Blocks through Host.settle until the LiveData has a value, then returns it; a LiveData that
     * stays null is left to settle's own limit.
     */
    private fun <T> valueOf(data: LiveData<T>): T {
        Host.settle { data.value != null }
        return data.value!!
    }

    @Test
    fun categoriesComeFromTheServer() {
        Host.server
        // Ids 1, 4 and 5 are the three categories the server lists, in that order.
        assertEquals(listOf("1", "4", "5"), valueOf(ProjectRepository().getCategories()).map { it.id })
    }

    @Test
    fun anErrorStatusOrNoServerGivesTheBuiltInList() {
        // An empty served directory answers the categories request with an error status.
        val empty = StorageServer(Files.createTempDirectory("empty").toFile()).start()
        // Binds a free loopback port and closes it at once, so nothing listens there and a
        // connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        try {
            // Both an error status and a refused connection must fall back to the same built-in
            // list of 14 categories.
            for (url in listOf(empty.url + "/", "http://127.0.0.1:$closedPort/")) {
                // Each new ProjectRepository is expected to read its base url from this property.
                System.setProperty("cloud_functions_url", url)
                assertEquals(14, valueOf(ProjectRepository().getCategories()).size)
            }
        } finally {
            // Points the property back at Host's server so later tests reach it, even after a
            // failed assertion.
            System.setProperty("cloud_functions_url", Host.server.url + "/")
        }
    }

    @Test
    fun wallpapersListHasCountEntriesHighestFirstServedByTheServer() {
        Host.server
        // A count of 2 yields ids 4_2 then 4_1: the id is the category id, an underscore and a
        // number counting down from count.
        val list = valueOf(ProjectRepository().getWallpapersList(Category("4", "Colors", "", 2, ".png")))
        assertEquals(listOf("4_2", "4_1"), list.map { it.id })
        // The same list is published to MainActivity.wallpapersList, which the pager pages
        // through.
        assertEquals(list, MainActivity.wallpapersList)
        for (wallpaper in list) {
            // The thumbnail is 30 pixels wide and the full image 60, so the two urls must lead to
            // different files.
            assertEquals(30, ImageIO.read(URL(wallpaper.thumbnailUrl)).width)
            assertEquals(60, ImageIO.read(URL(wallpaper.url)).width)
        }
    }

    @Test
    fun setFavoriteStoresThenRemovesTheWallpaper() {
        val context = RuntimeEnvironment.getApplication()
        // Room refuses queries on the main thread, so the clear runs on its own thread, and join
        // waits for it.
        thread { AppDatabase.getDatabase(context).clearAllTables() }.join()
        val wallpaper = Wallpaper("4_1", "thumb", "image")

        // setFavorite toggles: the first call stores the wallpaper and the second removes it. Both
        // write in the background, hence the settle after each.
        ProjectRepository.setFavorite(context, wallpaper)
        Host.settle { ProjectRepository.isFavorite(context, "4_1") }
        assertEquals(listOf(wallpaper), valueOf(ProjectRepository().getFavoritesList(context)))

        ProjectRepository.setFavorite(context, wallpaper)
        Host.settle { !ProjectRepository.isFavorite(context, "4_1") }
        assertEquals(emptyList<Wallpaper>(), valueOf(ProjectRepository().getFavoritesList(context)))
    }
}
