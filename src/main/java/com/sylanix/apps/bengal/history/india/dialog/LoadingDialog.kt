package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import android.widget.TextView
import com.sylanix.apps.bengal.history.india.R

/**
 * A message with a spinner, shown while a list loads.
 */
class LoadingDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_loading) {

    fun setDialog(title: String, message: String) {
        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
    }
}
