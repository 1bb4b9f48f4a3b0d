/*
 * Sets up Firebase when the app process starts and tags analytics with an identifier for this
 * install. onCreate initializes Firebase, gets the analytics instance, then sets its "uuid" user
 * property from getUuid, which reads a random UUID from private shared preferences and creates and
 * stores one first if none is there.
 */
package com.renbelix.wallpapers

import android.content.Context
import android.content.SharedPreferences
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.renbelix.wallpapers.utils.Const
import java.util.UUID

class WallpapersApplication : MultiDexApplication() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)
        FirebaseApp.initializeApp(this)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setUserProperty("uuid", getUuid())
    }

    private fun getUuid(): String? {
        val uuid: String?
        val sharedPreferences: SharedPreferences =
            getSharedPreferences(Const.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        // Only a run without a stored value makes a new id, so later runs read back the same
        // stored value.
        if (!sharedPreferences.contains(Const.UUID_KEY)) {
            uuid = UUID.randomUUID().toString()
            sharedPreferences.edit().apply {
                putString(Const.UUID_KEY, uuid)
                // apply() writes in the background; the local value is returned without waiting
                // for the write.
                apply()
            }
        } else {
            uuid = sharedPreferences.getString(Const.UUID_KEY, "")
        }
        return uuid
    }
}
