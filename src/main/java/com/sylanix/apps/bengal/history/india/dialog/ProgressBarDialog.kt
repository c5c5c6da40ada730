/*
 * Shows a non-cancelable title, message and percentage bar. The downloader helper calls setDialog
 * after show(), then setProgress for each change.
 */
package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.sylanix.apps.bengal.history.india.R

/**
 * A download's progress, in percent.
 */
class ProgressBarDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_progress) {

    fun setDialog(title: String, message: String) {
        // Back and outside touches no longer close it, so only code can dismiss it.
        setCancelable(false)
        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
    }

    fun setProgress(percentage: Int) {
        findViewById<ProgressBar>(R.id.dialogProgressBar).progress = percentage
        // The same number labels the bar, so 42 shows as "42%".
        findViewById<TextView>(R.id.progressTxt).text = "$percentage%"
    }
}
