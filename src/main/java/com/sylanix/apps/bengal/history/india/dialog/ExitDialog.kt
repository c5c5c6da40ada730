/*
 * Keeps at most one banner AdView for the exit prompt and puts it in exitAdContainer when the
 * buttons are wired. Call refreshNativeAd before setDialog, and setDialog after show(), so that
 * the ad and the views exist.
 */
package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.sylanix.apps.bengal.history.india.R

/**
 * Asks before the app closes, with an ad that is loaded before the dialog is first shown.
 */
class ExitDialog(private val activity: Activity) : AppDialog(activity, R.layout.dialog_exit) {
    private var adView: AdView? = null

    fun refreshNativeAd() {
        // Any earlier ad is detached and destroyed first, so only one exists at a time.
        removeNativeAd()
        adView = AdView(activity).apply {
            setAdSize(AdSize.MEDIUM_RECTANGLE)
            loadAd(AdRequest.Builder().build())
        }
    }

    fun removeNativeAd() {
        adView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        // After this, setDialog adds no ad until refreshNativeAd makes a new one.
        adView = null
    }

    fun setDialog(onExit: () -> Unit) {
        onClick(R.id.okDialogBtn, onExit)
        // Cancel only closes the dialog.
        onClick(R.id.cancelDialogBtn) {}
        adView?.let {
            // The parent check keeps a repeated setDialog from adding the same view twice, which
            // addView would reject.
            if (it.parent == null) findViewById<FrameLayout>(R.id.exitAdContainer).addView(it)
        }
    }
}
