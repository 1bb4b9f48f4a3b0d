// Stand-in for Firebase Analytics (not served): records each event with its parameters and each
// user property to the Android log, tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    object Param {
        const val ITEM_ID = "item_id"
    }

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.joinToString { "$it=${params.get(it)}" }
        Log.i(TAG, "event $name {${values ?: ""}}")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name=$value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context) = instance
    }
}
