/*
 * Wires the three rating buttons; each closes the dialog before its action runs. Call setDialog
 * after show(), when the layout exists.
 */
package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import com.sylanix.apps.bengal.history.india.R

/**
 * The rating prompt: rate now, later or never.
 */
class RateNowDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_rate_now) {

    fun setDialog(rateNow: () -> Unit, later: () -> Unit, never: () -> Unit) {
        onClick(R.id.rateNowBtn, rateNow)
        onClick(R.id.rateLaterBtn, later)
        onClick(R.id.rateNeverBtn, never)
    }
}
