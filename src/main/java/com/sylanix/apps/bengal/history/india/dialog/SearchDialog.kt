/*
 * Asks for a search term and hands it to the caller's handler only when it is at least four
 * characters long; shorter input keeps the dialog open and replaces its title and description with
 * warning text.
 */
package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.apps.bengal.history.india.R

class SearchDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_search) {

    fun setDialog(handler: (value: String) -> Unit) {
        this.findViewById<Button>(R.id.cancelDialogBtn).apply {
            this.setOnClickListener {
                this@SearchDialog.dismiss()
            }
        }

        this.findViewById<Button>(R.id.okDialogBtn).apply {
            this.setOnClickListener {
                val searchValue = this@SearchDialog.findViewById<EditText>(R.id.searchEditText).text.toString()
                // Length counts every character, spaces included, with no trimming: "abc" stays
                // open, "ab c" passes.
                if (searchValue.length < 4) {
                    this@SearchDialog.findViewById<TextView>(R.id.titleDialogTxt).text = this@SearchDialog.context.resources.getString(R.string.search_not_good)
                    this@SearchDialog.findViewById<TextView>(R.id.descDialogTxt).text = this@SearchDialog.context.resources.getString(R.string.enter_atleast_four)
                    this@SearchDialog.findViewById<TextView>(R.id.descDialogTxt).setTextColor(ContextCompat.getColor(this@SearchDialog.context, R.color.colorPrimaryDark))
                } else {
                    // The dialog is closed before handler runs, so the handler always works after
                    // dismissal.
                    dismiss()
                    handler(searchValue)
                }
            }
        }
    }
}
