/*
 * Retrofit API relative to the base url; GET categories gives the list of Category objects, parsed
 * by Gson.
 */
package com.renbelix.wallpapers.service.repository

import com.renbelix.wallpapers.service.model.Category
import retrofit2.Call
import retrofit2.http.GET

interface WallpapersService {
    @GET("categories")
    fun getCategories(): Call<List<Category>>
}
