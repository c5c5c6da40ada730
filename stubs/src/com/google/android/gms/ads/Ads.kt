/*
 * Stand-in for Google Mobile Ads, which needs Google's ad servers. Only the members this app
 * calls: a banner view that shows nothing, and the ad errors and callbacks of the interstitial.
 */
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
        private set

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun loadAd(request: AdRequest) {
    }

    fun destroy() {
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(error: AdError) {}

    open fun onAdShowedFullScreenContent() {}
}
