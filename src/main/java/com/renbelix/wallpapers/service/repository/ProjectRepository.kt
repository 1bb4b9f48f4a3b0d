/*
 * Supplies wallpaper data to the UI as LiveData from three sources: a network category list with a
 * built-in fallback, wallpaper URLs built locally from a category's count, and favorites stored in
 * the local database. Each list method creates a fresh MutableLiveData, fills it, and returns it.
 * The wallpaper and favorites lists are also handed to MainActivity.setWallpapersList in the same
 * newest-first order. The companion object toggles and checks favorite status by id, and
 * setFavorite relies on isFavorite to choose between insert and delete.
 */
package com.renbelix.wallpapers.service.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renbelix.wallpapers.service.model.Category
import com.renbelix.wallpapers.service.model.Wallpaper
import com.renbelix.wallpapers.service.repository.database.AppDatabase
import com.renbelix.wallpapers.service.repository.database.WallpaperEntity
import com.renbelix.wallpapers.ui.main.MainActivity
import com.renbelix.wallpapers.utils.AnalyticsHelper
import com.renbelix.wallpapers.utils.Const
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProjectRepository {
    /**
     * The LiveData is returned before the request finishes and receives exactly one value later.
     * The value is the server body on success, or the hard-coded category list on an error status
     * or a transport failure, so observers get a list even offline.
     */
    fun getCategories(): LiveData<List<Category>> {
        val data = MutableLiveData<List<Category>>()
        // A lazy local delegate builds a new service on every call, and it is first touched on the
        // next line.
        val retrofitService : WallpapersService by lazy {
            RetrofitService.create()
        }
        retrofitService.getCategories()
            .enqueue(object: Callback<List<Category>?> {
                override fun onResponse(
                    call: Call<List<Category>?>,
                    response: Response<List<Category>?>
                ) {
                    // A successful response can still carry a null body, and that null is posted
                    // as-is.
                    if(response.isSuccessful) {
                        data.value = response.body()
                    } else {
                        // The fallback uses single quotes and unquoted keys. Gson's
                        // fromJson(String) parses leniently, which accepts this form.
                        val json = "[ { id: '1', title: \"Simple\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F1_simple.png?alt=media\", count: 957, format: \".jpg\" }, { id: '2', title: \"Colorful\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F2_colorful.png?alt=media\", count: 453, format: \".jpg\" }, { id: '4', title: \"Colors\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F4_colors.png?alt=media\", count: 33, format: \".png\" }, { id: '5', title: \"Nature\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F5_nature.png?alt=media\", count: 373, format: \".jpg\" }, { id: '6', title: \"Gradient\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F6_gradient.png?alt=media\", count: 50, format: \".jpg\" }, { id: '7', title: \"Water drops\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F7_waterDrops.png?alt=media\", count: 118, format: \".jpg\" }, { id: '8', title: \"Love\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F8_love.png?alt=media\", count: 117, format: \".jpg\" }, { id: '9', title: \"Cats\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F9_cats.png?alt=media\", count: 140, format: \".jpg\" }, { id: '10', title: \"Black\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F10_black.png?alt=media\", count: 188, format: \".jpg\" }, { id: '11', title: \"White\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F11_white.png?alt=media\", count: 170, format: \".jpg\" }, { id: '12', title: \"Cars\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F12_cars.png?alt=media\", count: 213, format: \".jpg\" }, { id: '13', title: \"Flowers\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F13_flowers.png?alt=media\", count: 184, format: \".jpg\" }, { id: '14', title: \"Holidays\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F14_holidays.png?alt=media\", count: 73, format: \".jpg\" }, { id: '15', title: \"City\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F15_city.png?alt=media\", count: 132, format: \".jpg\" } ]"
                        val gson = Gson()
                        // The TypeToken keeps the generic List<Category> type so Gson builds
                        // Category objects instead of raw maps.
                        val itemType = object :
                            TypeToken<List<Category>>() {}.type
                        data.setValue(gson.fromJson(json, itemType))
                    }
                }

                // This is the same fallback as the error branch above, used when no HTTP response
                // arrived at all.
                override fun onFailure(call: Call<List<Category>?>, t: Throwable) {
                    val json = "[ { id: '1', title: \"Simple\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F1_simple.png?alt=media\", count: 957, format: \".jpg\" }, { id: '2', title: \"Colorful\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F2_colorful.png?alt=media\", count: 453, format: \".jpg\" }, { id: '4', title: \"Colors\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F4_colors.png?alt=media\", count: 33, format: \".png\" }, { id: '5', title: \"Nature\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F5_nature.png?alt=media\", count: 373, format: \".jpg\" }, { id: '6', title: \"Gradient\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F6_gradient.png?alt=media\", count: 50, format: \".jpg\" }, { id: '7', title: \"Water drops\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F7_waterDrops.png?alt=media\", count: 118, format: \".jpg\" }, { id: '8', title: \"Love\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F8_love.png?alt=media\", count: 117, format: \".jpg\" }, { id: '9', title: \"Cats\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F9_cats.png?alt=media\", count: 140, format: \".jpg\" }, { id: '10', title: \"Black\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F10_black.png?alt=media\", count: 188, format: \".jpg\" }, { id: '11', title: \"White\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F11_white.png?alt=media\", count: 170, format: \".jpg\" }, { id: '12', title: \"Cars\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F12_cars.png?alt=media\", count: 213, format: \".jpg\" }, { id: '13', title: \"Flowers\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F13_flowers.png?alt=media\", count: 184, format: \".jpg\" }, { id: '14', title: \"Holidays\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F14_holidays.png?alt=media\", count: 73, format: \".jpg\" }, { id: '15', title: \"City\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/categories%2F15_city.png?alt=media\", count: 132, format: \".jpg\" } ]"
                    val gson = Gson()
                    val itemType = object :
                        TypeToken<List<Category>>() {}.type
                    data.setValue(gson.fromJson<List<Category>>(json, itemType))
                }
            })
        return data
    }

    /**
     * No network or database access happens here: every wallpaper is derived from the category's
     * id, count and format, and the LiveData is filled synchronously before returning.
     */
    fun getWallpapersList(category: Category): LiveData<List<Wallpaper>> {
        val data = MutableLiveData<List<Wallpaper>>()
        val list = ArrayList<Wallpaper>()
        // Indexes run from 1 to count inclusive, so a count of 0 yields an empty list.
        for(i in 1..category.count) {
            // For example, category id "5" and i = 3 give the id "5_3".
            val id = category.id + '_' + i.toString()
            // The category id fills both of the first two format arguments and the index fills the
            // third. The result is URL-encoded as a whole so that any path separators become part
            // of a single encoded segment.
            val thumb = String.format(Const.thumbnail_url, category.id, category.id, i)
            // The format extension and suffix are appended after encoding, so they stay unescaped.
            val returnThumb = Const.base_file_url + URLEncoder.encode(
                thumb,
                "utf-8"
            ) + category.format + Const.base_file_url_suffix
            val image = String.format(Const.image_url, category.id, category.id, i)
            val returnImage = Const.base_file_url + URLEncoder.encode(
                image,
                "utf-8"
            ) + category.format + Const.base_file_url_suffix
            val wallpaper = Wallpaper(id, returnThumb, returnImage)
            list.add(wallpaper)
        }
        // Reversing puts the highest index first: a count of 3 gives 5_3, 5_2, 5_1.
        data.value = list.reversed()

        // A second reversed copy is passed on, so MainActivity and the LiveData do not share a
        // list instance.
        MainActivity.setWallpapersList(list.reversed())

        return data
    }

    /**
     * runBlocking holds the calling thread until the DAO query returns. The LiveData therefore
     * already has its value when it is returned, and setting .value means the caller must be on
     * the main thread.
     */
    fun getFavoritesList(context: Context): LiveData<List<Wallpaper>> {
        val db = AppDatabase.getDatabase(context)
        val data = MutableLiveData<List<Wallpaper>>()
        val list = ArrayList<Wallpaper>()
        runBlocking {
            val dbList = withContext(Dispatchers.Default) {
                async {
                    db.wallpaperDao().getFavorites()
                }.await()
            }
            // Each database entity is mapped field by field into a Wallpaper with its id,
            // thumbnail URL and full URL.
            for(item in dbList) {
                list.add(Wallpaper(item.id, item.thumbnailUrl, item.url))
            }

            // The list is reversed so the most recently stored rows come first, assuming the DAO
            // returns rows in insertion order.
            data.value = list.reversed()
            MainActivity.setWallpapersList(list.reversed())
        }
        return data
    }

    companion object{
        /**
         * Toggles favorite state without blocking the caller. The check and the write both run in
         * a GlobalScope coroutine, so callers cannot await or cancel it and should not read the
         * new state immediately afterward.
         */
        fun setFavorite(context: Context, wallpaper: Wallpaper) {
            val db = AppDatabase.getDatabase(context)
            GlobalScope.launch {
                val item = WallpaperEntity(wallpaper.id, wallpaper.thumbnailUrl, wallpaper.url)
                // The current state is looked up through isFavorite, which blocks this coroutine's
                // thread until the query answers.
                val isFavorite = isFavorite(context, wallpaper.id)
                if(!isFavorite) {
                    // Only adding a favorite is reported to analytics. Removing one is not.
                    db.wallpaperDao().insert(item)
                    AnalyticsHelper.reportFavoriteWallpaper(context, wallpaper.id)
                } else {
                    // The entity passed for deletion is built from the same wallpaper fields as
                    // the insert.
                    db.wallpaperDao().delete(item)
                }
            }
        }

        /**
         * Synchronous check that blocks the calling thread while the DAO query runs on
         * Dispatchers.Default.
         */
        fun isFavorite(context: Context, id: String): Boolean {
            val db = AppDatabase.getDatabase(context)
            var isFavorite = false

            runBlocking {
                isFavorite = withContext(Dispatchers.Default) {
                    async {
                        // A null or empty result means no stored row matches the id. Any non-empty
                        // result counts as a favorite.
                        !db.wallpaperDao().isFavorite(id).isNullOrEmpty()
                    }.await()
                }
            }

            return isFavorite
        }
    }
}
