/*
 * Hosts PagerFragment and shows an interstitial ad on some Back presses. The launching intent's
 * extras become the fragment's arguments, carrying the start position and the optional "Result"
 * flag. On Back, the ad is shown only when loaded and MainActivity.interstitialCounter is a
 * multiple of 4. Closing the ad finishes the activity, so the ad replaces that Back press.
 */
package com.renbelix.wallpapers.ui.pager

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.ui.main.MainActivity

class PagerActivity : AppCompatActivity() {

    private val adUnitIdRelease = "ca-app-pub-0000000000000000/0000000000"
    private val adUnitIdDebug = "ca-app-pub-3940256099942544/1033173712"
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pager_activity)
        // After recreation the fragment manager restores the fragment, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            val fragment = PagerFragment.newInstance()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitNow()
        }

        initializeAd()
    }

    private fun initializeAd() {
        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = adUnitIdRelease
        }
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
            }

            // Finishing here completes the Back press that opened the ad.
            override fun onAdClosed() {
                finish()
            }

            override fun onAdLeftApplication() {
            }
        }
    }

    override fun onBackPressed() {
        // With the counter at 0, 4, 8 and so on and an ad loaded, Back shows the ad; otherwise it
        // leaves normally.
        if (mInterstitialAd.isLoaded && MainActivity.interstitialCounter % 4 == 0)
            mInterstitialAd.show()
        else
            super.onBackPressed()
        // The counter rises on every Back press, whether or not the ad was shown.
        MainActivity.interstitialCounter++
    }

}
