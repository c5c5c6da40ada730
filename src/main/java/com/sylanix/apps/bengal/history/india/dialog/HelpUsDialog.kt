package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import com.sylanix.apps.bengal.history.india.R

/**
 * Asks the user to rate the app, write to us or see our other apps.
 */
class HelpUsDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_help_us) {

    fun setDialog(rate: () -> Unit, mail: () -> Unit, moreApps: () -> Unit) {
        onClick(R.id.helpRateBtn, rate)
        onClick(R.id.helpMailBtn, mail)
        onClick(R.id.helpMoreAppsBtn, moreApps)
        onClick(R.id.closeDialogBtn) {}
    }
}
