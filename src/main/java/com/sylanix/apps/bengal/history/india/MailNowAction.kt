/*
 * Wraps the reader's mail-now menu step as a no-argument function.
 */
package com.sylanix.apps.bengal.history.india

/**
 * Mail now action
 */
internal class MailNowAction(
	private val activity: BookReaderActivity
) : () -> Unit {
	override fun invoke() {
		BookReaderActivity.prepareMenusMailNow(activity)
	}
}
