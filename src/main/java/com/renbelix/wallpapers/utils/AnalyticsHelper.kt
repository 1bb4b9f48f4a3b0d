/*
 * Sends one Firebase Analytics event per user action, each carrying the item id under the standard
 * ITEM_ID parameter. Every method follows the same steps: get the analytics instance for the
 * context, wrap the id in a Bundle and log it under a fixed event name.
 */
package com.renbelix.wallpapers.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsHelper
{
    companion object
    {
        fun reportViewCategory(context: Context, id: String)
        {
            // getInstance hands back the same app-wide instance on each call, so fetching it per
            // event keeps no state here.
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)

            // The event name is what reports group by; renaming one starts a separate event
            // instead of continuing the old counts.
            firebaseAnalytics.logEvent("category_view", bundle)
        }

        fun reportSetWallpaper(context: Context, id: String)
        {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)

            firebaseAnalytics.logEvent("wallpaper_set", bundle)
        }

        fun reportSaveWallpaper(context: Context, id: String)
        {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)

            firebaseAnalytics.logEvent("wallpaper_save", bundle)
        }

        fun reportShareWallpaper(context: Context, id: String)
        {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)

            firebaseAnalytics.logEvent("wallpaper_share", bundle)
        }

        fun reportFavoriteWallpaper(context: Context, id: String)
        {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)

            firebaseAnalytics.logEvent("wallpaper_favorite", bundle)
        }
    }
}
