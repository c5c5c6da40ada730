/*
 * Wraps the reader's more-apps menu step as a no-argument function.
 */
package com.sylanix.apps.bengal.history.india

/**
 * More apps action
 */
internal class MoreAppsAction(
	private val activity: BookReaderActivity
) : () -> Unit {
	override fun invoke() {
		BookReaderActivity.prepareMenusMoreApps(activity)
	}
}
