package com.sylanix.apps.bengal.history.india

import android.animation.Animator

/**
 * autoHide false leaves the menu visible after its show animation ends.
 */
class ShowMenuAnimationListener(private val autoHide: Boolean,
							    private val activity: BookReaderActivity) :
		Animator.AnimatorListener {
	override fun onAnimationStart(animation: Animator?) {
	}

	override fun onAnimationEnd(animation: Animator?) {
		// hide menu again after 0.75 second
		// when it is opened automatically on page load
		if (autoHide)
			activity.hideMenu(750L)
	}

	override fun onAnimationCancel(animation: Animator?) {
	}

	override fun onAnimationRepeat(animation: Animator?) {
	}
}
