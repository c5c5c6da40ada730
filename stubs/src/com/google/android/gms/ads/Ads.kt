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

class AdSize private constructor() {
    companion object {
        @JvmField
        val BANNER = AdSize()

        @JvmField
        val MEDIUM_RECTANGLE = AdSize()
    }
}

class AdView(context: Context) : FrameLayout(context) {
    fun setAdSize(adSize: AdSize) {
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
