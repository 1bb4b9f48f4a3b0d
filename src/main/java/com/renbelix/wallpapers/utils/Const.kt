/*
 * Holds app-wide constants: pieces of storage URLs, a functions base URL, keys for passing values
 * between screens, two storage key names and a built-in category list.
 */
package com.renbelix.wallpapers.utils

/**
 * The const val members are inlined into callers at compile time, while the two getter properties
 * read the system property on every access, so a value set after start is still seen.
 */
object Const
{
    // Storage paths are built from the parts below, with base_file_url_suffix added so the request
    // returns the file content.
    // base_file_url and cloud_functions_url are settings: a JVM system property of the same name
    // points a run at another server.
    val base_file_url: String
        get() = System.getProperty("base_file_url", "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/wallpapers")
    // Goes last, after the formatted path.
    const val base_file_url_suffix = "?alt=media"
    // Takes three %s arguments in order: formatting with "a", "b", "c" gives
    // "/a/thumbnails/thumb-b_c".
    const val thumbnail_url = "/%s/thumbnails/thumb-%s_%s"
    // Same three arguments without the thumbnails folder: "a", "b", "c" gives "/a/b_c".
    const val image_url = "/%s/%s_%s"

    // The default ends with a slash, so a relative path appended to it needs no leading slash.
    val cloud_functions_url: String
        get() = System.getProperty("cloud_functions_url", "https://us-central1-YOUR_PROJECT_ID.cloudfunctions.net/")

    // Keys under which values travel in Bundles or Intent extras; the writer and the reader must
    // use the same constant.
    const val bundle_category_id = "categoryId"
    const val bundle_selected_category = "selectedCategory"
    const val bundle_category_count = "categoryCount"
    const val bundle_category_format = "categoryFormat"
    const val bundle_wallpaper_position = "wallpaperPosition"
    const val bundle_wallpaper_url = "wallpaperUrl"
    const val bundle_favorite_list = "favoriteList"

    const val SHARED_PREFS_NAME = "mb.wallpapers"
    const val UUID_KEY = "uuid"

    // A JSON-style array of 14 category objects, each with id, title, iconUrl, count and format.
    // Keys are unquoted and ids single-quoted, which strict JSON rejects, so only a lenient parser
    // reads it. Each icon URL writes the folder separator as %2F and ends with the same ?alt=media
    // as base_file_url_suffix.
    const val default_categories_json = "[ { id: '1', title: \"Simple\", iconUrl: " +
            "\"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F1_simple.png?alt=media\", " +
            "count: 957, format: \".jpg\" }, " +
            "{ id: '2', title: \"Colorful\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F2_colorful.png?alt=media\", " +
            "count: 453, format: \".jpg\" }, " +
            "{ id: '4', title: \"Colors\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F4_colors.png?alt=media\", " +
            "count: 33, format: \".png\" }, " +
            "{ id: '5', title: \"Nature\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F5_nature.png?alt=media\", " +
            "count: 373, format: \".jpg\" }, " +
            "{ id: '6', title: \"Gradient\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F6_gradient.png?alt=media\", " +
            "count: 50, format: \".jpg\" }, " +
            "{ id: '7', title: \"Water drops\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F7_waterDrops.png?alt=media\", " +
            "count: 118, format: \".jpg\" }, " +
            "{ id: '8', title: \"Love\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F8_love.png?alt=media\", " +
            "count: 117, format: \".jpg\" }, " +
            "{ id: '9', title: \"Cats\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F9_cats.png?alt=media\", " +
            "count: 140, format: \".jpg\" }, " +
            "{ id: '10', title: \"Black\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F10_black.png?alt=media\", " +
            "count: 188, format: \".jpg\" }, " +
            "{ id: '11', title: \"White\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F11_white.png?alt=media\", " +
            "count: 170, format: \".jpg\" }, " +
            "{ id: '12', title: \"Cars\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F12_cars.png?alt=media\", " +
            "count: 213, format: \".jpg\" }, " +
            "{ id: '13', title: \"Flowers\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F13_flowers.png?alt=media\", " +
            "count: 184, format: \".jpg\" }, " +
            "{ id: '14', title: \"Holidays\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F14_holidays.png?alt=media\", " +
            "count: 73, format: \".jpg\" }, " +
            "{ id: '15', title: \"City\", iconUrl: \"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/categories%2F15_city.png?alt=media\", " +
            "count: 132, format: \".jpg\" } ]"
}
