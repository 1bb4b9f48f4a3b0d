package com.renbelix.wallpapers.service.repository

import android.os.Handler
import android.os.Looper
import com.renbelix.wallpapers.utils.Const
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitService {
    /**
     * Callbacks are posted to the main thread, where ProjectRepository sets its LiveData.
     */
    fun create(): WallpapersService = Retrofit.Builder()
        .baseUrl(Const.cloud_functions_url)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(WallpapersService::class.java)
}
