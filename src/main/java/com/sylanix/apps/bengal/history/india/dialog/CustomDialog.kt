/*
 * Fills dialog_custom with a title, a message and one or two labelled buttons. Call setDialog only
 * after show(), since AppDialog inflates the views on first show.
 */
package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sylanix.apps.bengal.history.india.R

/**
 * A message with one or two buttons; a button closes the dialog, then runs its action.
 */
class CustomDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_custom) {

    fun setDialog(title: String, message: String, positive: Pair<String, () -> Unit>, negative: Pair<String, () -> Unit>? = null) {
        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
        setButton(R.id.okDialogBtn, positive)
        // Without a second pair, cancelDialogBtn keeps whatever state the layout gives it.
        negative?.let { setButton(R.id.cancelDialogBtn, it) }
    }

    private fun setButton(id: Int, button: Pair<String, () -> Unit>) {
        findViewById<Button>(id).apply {
            text = button.first
            // A button is made visible only when a label and an action are set for it.
            visibility = View.VISIBLE
        }
        onClick(id, button.second)
    }
}
