/*
 * Opens the search screen for the reader's current book, passing the book id under BOOK_ID and the
 * entered term under KEYWORD.
 */
package com.sylanix.apps.bengal.history.india

import android.content.Intent

/**
 * Search term listener
 */
internal class SearchTermListener(
	private val activity: BookReaderActivity
) : (String) -> Unit {
	override fun invoke(searchTerm: String) {
		val intent = Intent(activity, BookSearchActivity::class.java)
		intent.putExtra("BOOK_ID", activity.bookId)
		intent.putExtra("KEYWORD", searchTerm)
		activity.startActivity(intent)
	}
}
