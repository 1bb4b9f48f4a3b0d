// Stand-in for the ad SDK's InterstitialAd (an ad service, not served): loadAd makes it loaded at
// once; show() tells the listener that the ad opened and then closed. No ad is fetched or drawn.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(@Suppress("UNUSED_PARAMETER") context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(@Suppress("UNUSED_PARAMETER") request: AdRequest) {
        isLoaded = true
        adListener?.onAdLoaded()
    }

    fun show() {
        isLoaded = false
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}
