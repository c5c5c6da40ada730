/*
 * Runs an eight-page walkthrough in a full-screen, transparent, non-cancelable dialog, advancing
 * one hint per button press. onCreate sizes the window to the display, and onWindowFocusChanged
 * repeats that sizing whenever focus returns. setDialog keeps the page number in a local variable
 * captured by the button's lambda, swaps which hint image and text are visible for each page, and
 * calls dismissHandler when either button ends the tour.
 */
package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.apps.bengal.history.india.R
import com.sylanix.apps.bengal.history.india.buttonPress
import com.sylanix.apps.bengal.history.india.clickAnimation

class TourDialog(private val activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestFeature has to run before content is added, or Android throws, so it comes ahead
        // of super.onCreate and setContentView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tour)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.let { window ->
            val layoutParams = WindowManager.LayoutParams()
            // Copying the current attributes keeps every other window setting; only width, height
            // and gravity change, to the display's pixel size.
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = context.resources.displayMetrics.widthPixels
            layoutParams.height = context.resources.displayMetrics.heightPixels
            window.attributes = layoutParams
            window.setGravity(Gravity.CENTER)
        }
        // Back presses and outside touches do not close it; the two buttons set up in setDialog
        // are the paths that call dismissHandler.
        setCancelable(false)
    }

    override fun show() {
        // Showing a dialog over a finishing activity can fail with a window error, so the call is
        // skipped then.
        if (!activity.isFinishing) {
            super.show()
        }
    }

    fun setDialog(dismissHandler: () -> Unit) = with (this) {
        // Page 0 is the layout's initial state; each setDialog call starts a fresh counter and
        // replaces both listeners.
        var pageIndex = 0

        this.findViewById<TextView>(R.id.closeBtn).clickAnimation(context) {
            this.dismiss()
            dismissHandler()
        }

        this.findViewById<Button>(R.id.paginationBtn).buttonPress(context) {
            // A press on page 7 (labelled "8 of 8", button "FINISH") makes this 8, which closes
            // the tour instead of drawing a page.
            pageIndex++

            if (pageIndex == 8) {
                dismiss()
                dismissHandler()
            } else {
                // pageIndex is zero-based but the label is one-based: after the first press
                // pageIndex is 1 and the text reads "2 of 8".
                this.findViewById<TextView>(R.id.paginationTextView).text = "${pageIndex + 1} of 8"

                // Each case only hides the view the previous page showed, so it relies on pages
                // advancing by exactly one.
                when(pageIndex) {
                    1 -> {
                        this.findViewById<ImageView>(R.id.hintImage).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hand_left))
                        this.findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_swipe_to_next_page)
                    }
                    2 -> {
                        this.findViewById<ImageView>(R.id.hintImage).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hand_right))
                        this.findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_swipe_to_previous_page)
                    }
                    3 -> {
                        // hintImage served pages 0 to 2; from here one menu hint view is visible
                        // at a time.
                        this.findViewById<ImageView>(R.id.hintImage).setVisibility(View.INVISIBLE)

                        this.findViewById<ImageView>(R.id.hintMenuNavDrawer).setVisibility(View.VISIBLE)
                        this.findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_menu_click_message)
                    }
                    4 -> {
                        this.findViewById<ImageView>(R.id.hintMenuNavDrawer).setVisibility(View.INVISIBLE)

                        this.findViewById<ImageView>(R.id.hintMenuSearch).setVisibility(View.VISIBLE)
                        this.findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_search_book_message)
                    }
                    5 -> {
                        this.findViewById<ImageView>(R.id.hintMenuSearch).setVisibility(View.INVISIBLE)

                        this.findViewById<ImageView>(R.id.hintMenuBookmark).setVisibility(View.VISIBLE)
                        this.findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_bookmark_message)
                    }
                    6 -> {
                        this.findViewById<ImageView>(R.id.hintMenuBookmark).setVisibility(View.INVISIBLE)

                        this.findViewById<ImageView>(R.id.hintMenuRotate).setVisibility(View.VISIBLE)
                        this.findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_change_orientation_message)
                    }
                    7 -> {
                        this.findViewById<ImageView>(R.id.hintMenuRotate).setVisibility(View.INVISIBLE)

                        this.findViewById<ImageView>(R.id.hintMenuTools).setVisibility(View.VISIBLE)
                        this.findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_change_color_message)

                        this.findViewById<Button>(R.id.paginationBtn).text = "FINISH"
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Display metrics are read again on each focus gain, so the window follows the
            // display's current size, for example after rotation.
            window?.let { window ->
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(window.attributes)
                layoutParams.width = context.resources.displayMetrics.widthPixels
                layoutParams.height = context.resources.displayMetrics.heightPixels
                window.attributes = layoutParams
                window.setGravity(Gravity.CENTER)
            }
        }
    }
}
