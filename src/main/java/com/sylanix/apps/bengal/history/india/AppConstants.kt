/*
 * Holds the base URL that cover image and book zip paths are appended to.
 */
package com.sylanix.apps.bengal.history.india

/**
 * Constants
 */
object AppConstants {
	const val ContentURL = "https://content.cdn.example/"
}
