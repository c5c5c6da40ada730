/*
 * Connects zip download progress and results to a progress dialog in the book reader. Every
 * callback posts its work to the UI thread, so the downloader may call it from any thread. On
 * completion or failure, the dialog is dismissed, a message is shown, and then the matching
 * optional handler runs.
 */
package com.sylanix.apps.bengal.history.india

import com.sylanix.apps.bengal.history.india.dialog.ProgressBarDialog
import com.sylanix.apps.bengal.history.india.util.ZipFileDownloaderListener

/**
 * Download zip file listener
 */
class DownloadAssetsListener(
	private val activity: BookReaderActivity,
	private val dialog: ProgressBarDialog,
	private val handler: (() -> Unit)?,
	private val failHandler: (() -> Unit)? = null
) : ZipFileDownloaderListener() {

	/**
	 * Notify downloading progress
	 */
	override fun zipFileDownloading(percentage: Int) {
		activity.runOnUiThread {
			dialog.setProgress(percentage)
		}
	}

	/**
	 * Zip file downloaded
	 */
	override fun zipFileDownloadCompleted() {
		activity.runOnUiThread {
			dialog.dismiss()
			showMessageDialog(activity,
				activity.resources.getString(R.string.download_finished),
				activity.resources.getString(R.string.assets_downloaded_message)
			)

			// This runs right after the message dialog is shown, not after the user closes it.
			handler?. invoke()
		}
	}

	/**
	 * Download failed
	 */
	override fun zipFileFailed() {
		activity.runOnUiThread {
			dialog.dismiss()
			showMessageDialog(activity,
				activity.resources.getString(R.string.download_failed),
				activity.resources.getString(R.string.check_internet_message)
			)

			failHandler?. invoke()
		}
	}
}
