package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button

/**
 * A title-less dialog whose content is the given layout, set when it is first shown.
 */
open class AppDialog(activity: Activity, private val layoutRes: Int) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestFeature is only accepted before content is added
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
    }

    /**
     * The button closes the dialog, then runs the action.
     */
    protected fun onClick(id: Int, action: () -> Unit) {
        findViewById<Button>(id).setOnClickListener {
            dismiss()
            action()
        }
    }
}
