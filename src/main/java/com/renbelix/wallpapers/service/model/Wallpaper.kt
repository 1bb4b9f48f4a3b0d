/*
 * One wallpaper, with a small thumbnail url and the full image url.
 */
package com.renbelix.wallpapers.service.model

data class Wallpaper(val id: String, val thumbnailUrl: String, val url: String)
