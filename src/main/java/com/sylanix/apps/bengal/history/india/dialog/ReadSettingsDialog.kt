/*
 * Shows reading settings: three spinners for font size, font face and background mode, a
 * brightness seek bar and a close button, all from the layout passed to AppDialog. setDialog seeds
 * the controls with the caller's current indices, setHandlers routes each spinner's chosen
 * position to its own callback, and setBrightness seeds the seek bar and wires its callbacks.
 * Positions pass through unchanged, so the caller's index lists must follow the order of the
 * spinner entries.
 */
package com.sylanix.apps.bengal.history.india.dialog

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import com.sylanix.apps.bengal.history.india.R

class ReadSettingsDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_read_settings) {

    fun setDialog(
        fontSizeIndex: Int,
        fontFaceIndex: Int,
        backgroundIndex: Int,
    ) {
        // Back press or an outside touch can close the dialog, not only the close button.
        setCancelable(true)

        this.findViewById<Button>(R.id.closeDialogBtn).apply {
            this.setOnClickListener {
                this@ReadSettingsDialog.dismiss()
            }
        }

        // setSelection takes a position in the spinner's entries; the index is not range-checked
        // here.
        this.findViewById<Spinner>(R.id.spinnerFontSize).apply {
            this.setSelection(fontSizeIndex)
        }

        this.findViewById<Spinner>(R.id.spinnerFontFace).apply {
            this.setSelection(fontFaceIndex)
        }

        this.findViewById<Spinner>(R.id.spinnerMode).apply {
            this.setSelection(backgroundIndex)
        }
    }

    fun setHandlers(
        fontSizeHandler: (index: Int) -> Unit,
        fontFaceHandler: (index: Int) -> Unit,
        backgroundHandler: (index: Int) -> Unit,
    ) {
        // Spinner reports a selection after layout, so if this runs before the dialog is drawn the
        // handlers can also receive the positions seeded by setDialog, not only user picks.
        this.findViewById<Spinner>(R.id.spinnerFontSize).apply {
            this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    fontSizeHandler(pos)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        }

        this.findViewById<Spinner>(R.id.spinnerFontFace).apply {
            this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    fontFaceHandler(pos)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        }

        this.findViewById<Spinner>(R.id.spinnerMode).apply {
            this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    backgroundHandler(pos)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        }
    }

    /**
     * Progress is set before the listener is attached, and the fromUser check below also drops
     * programmatic changes, so handler sees only drags; permissionHandler runs once each time a
     * drag ends.
     */
    fun setBrightness(progress: Int, handler: (progressValue: Int) -> Unit, permissionHandler: () -> Unit) = with (this) {
        this.findViewById<SeekBar>(R.id.seekbarBrightness).progress = progress
        this.findViewById<SeekBar>(R.id.seekbarBrightness).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progressValue: Int, fromUser: Boolean) {
                    if (fromUser) {
                        handler(progressValue)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    permissionHandler()
                }
            }
        )
    }
}
