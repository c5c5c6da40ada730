/*
 * Wraps the reader's rate-now menu step as a no-argument function.
 */
package com.sylanix.apps.bengal.history.india

/**
 * Rate now action
 */
internal class RateNowAction(
	private val activity: BookReaderActivity
) : () -> Unit {
	override fun invoke() {
		BookReaderActivity.prepareMenusRateNow(activity)
	}
}
