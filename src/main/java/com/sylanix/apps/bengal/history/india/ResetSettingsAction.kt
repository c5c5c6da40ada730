/*
 * Writes fixed default reading values into the reader's preference file, then confirms the reset
 * on the UI thread. The confirmation dialog's handler reopens the last read page.
 */
package com.sylanix.apps.bengal.history.india

import android.content.Context

/**
 * Reset settings action
 */
internal class ResetSettingsAction(
	private val activity: BookReaderActivity
) : () -> Unit {
	override fun invoke() {
		val readerPref = activity.getSharedPreferences(
			"sylanix.reader.pref", Context.MODE_PRIVATE)
		// restore default reading settings
		val prefEditor = readerPref.edit()
		// The last read position also goes back to chapter 1, page 0.
		prefEditor.putInt("LastReadChapterId", 1)
		prefEditor.putInt("LastReadPageId", 0)
		prefEditor.putInt("LastReadFontSize", 2)
		prefEditor.putInt("LastReadFontFace", 0)
		prefEditor.putInt("LastReadBackground", 1)
		prefEditor.putBoolean("LastReadOrientation", false)
		// apply preference
		prefEditor.apply()

		// Posting to the UI thread lets this action be invoked from any thread.
		activity.runOnUiThread {
			showMessageDialog(activity,
				"Success",
				"Settings have been successfully reset to default.",
				handler = {
					// open last read page
					activity.openLastReadPage()
				}
			)
		}
	}
}
