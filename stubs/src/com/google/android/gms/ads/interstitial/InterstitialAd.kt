/*
 * Stand-in for Google Mobile Ads' interstitial: it loads at once and, when shown, shows nothing,
 * counts it, then reports shown and, on the next main-thread turn, dismissed. While failToShow is
 * set, a show reports that it failed instead.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class InterstitialAd private constructor() {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    fun show(activity: Activity) {
        if (failToShow) {
            callback?.onAdFailedToShowFullScreenContent(AdError(0, "The ad could not be shown."))
            return
        }
        shownAds++
        callback?.onAdShowedFullScreenContent()
        Handler(Looper.getMainLooper()).post { callback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        /**
         * How many ads were shown in this process.
         */
        var shownAds = 0

        /**
         * Set by a test: shows fail.
         */
        var failToShow = false

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(InterstitialAd()) }
        }
    }
}
