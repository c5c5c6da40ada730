/*
 * Shows one store book's details, taken from the application's loaded book data, with a banner ad
 * unless ads are removed, and lets the user download the book. A successful download runs one
 * callback that logs an analytics event, disables the button, adds the book to the shelf string in
 * shared preferences, marks it downloaded on the application, and then offers to open the reader.
 * The reader starts at the section and chapter given by a promo launch, or at section 1, chapter 1
 * otherwise.
 */
package com.sylanix.apps.bengal.history.india

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.bengal.history.india.data.BookData

class BookPreviewActivity : AppCompatActivity() {
	/**
	 * Assigned at the start of onCreate, so reading it any earlier throws.
	 */
	lateinit var app: ReaderApplication

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_book_preview)

		app = this.application as ReaderApplication

		// Initialise toolbar
		findViewById<Toolbar>(R.id.book_preview_toolbar).title = ""
		// Replace action icon colour
		val leftDrawable = ContextCompat.getDrawable(this,
			R.drawable.btn_back_material)
		val color = ContextCompat.getColor(this, R.color.colorAccent)
		// BlendModeColorFilter exists only from API 29, so older versions use the PorterDuff
		// overload; if the drawable is missing, no tint is applied and the toolbar gets a null
		// icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			leftDrawable?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
		else
			leftDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
		findViewById<Toolbar>(R.id.book_preview_toolbar).navigationIcon = leftDrawable
		findViewById<Toolbar>(R.id.book_preview_toolbar).setNavigationOnClickListener {
			finish()
		}

		// finish() does not return from onCreate, so the rest of the method still runs; the let
		// block below is then skipped because the data is null.
		if (app.bookData == null) {
			// Close when failed to load book data
			finish()
		}

		// Show banner ad when ads are not removed
		if (!app.adsRemoved) {
			val adBanner = findViewById<LinearLayout>(R.id.adBanner)
			showBanner(this, adBanner)
		}

		val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

		app.bookData?. let { book ->
			findViewById<TextView>(R.id.book_preview_title_text).text = book.title
			findViewById<TextView>(R.id.book_preview_author_text).text = book.author
			findViewById<TextView>(R.id.book_preview_publisher_text).text =
				"Publish: ${book.published}"
			findViewById<TextView>(R.id.book_preview_desc_text).text = book.desc
			findViewById<TextView>(R.id.book_preview_keywords_text).text =
				book.tags.joinToString(", ")
			findViewById<TextView>(R.id.book_preview_comments).text =
				book.comments.joinToString("\n\n")
			findViewById<TextView>(R.id.book_preview_book_size).text = "${book.downloadSize}KB"

			// Book cover image
			val imageURL = AppConstants.ContentURL + "books/store/english/" +
					"${book.id}.png"
			// The cover and the zip sit in the same store folder and are named by book id, so id
			// 12 gives 12.png and 12.zip.
			showImage(this,
				imageURL,
				findViewById(R.id.book_preview_cover_img))

			// Download button
			findViewById<Button>(R.id.book_preview_download_btn).setOnClickListener {
				// downloadSize is stored in kilobytes and converted to bytes here; for example,
				// 350 becomes 358400.
				downloadZipFile(this,
					"${book.id}.zip",
					book.id.toString(),
					book.downloadSize * 1024,
					getString(R.string.please_wait),
					getString(R.string.book_download_message),
					AppConstants.ContentURL + "books/store/english/${book.id}.zip",
					// download finished
					{
						sendFirebaseEvent(firebaseAnalytics, "download_${book.id}")
						// update button
						findViewById<Button>(R.id.book_preview_download_btn).text = "COMPLETED"
						findViewById<Button>(R.id.book_preview_download_btn).isEnabled = false
						// add row in user shelf
						updateShelf(book)
						// mark the book as downloaded
						app.bookDownloaded(book.id)
						// The shelf entry and the downloaded mark are already saved before this
						// dialog appears, so closing it without opening the book loses nothing.
						showMessageDialog(this,
							getString(R.string.download_finished),
							getString(R.string.book_download_finished_message)
						) {
							// open book
							val intent = Intent(this, BookReaderActivity::class.java)
							// If a reader is already in the task, this clears the activities above
							// it instead of stacking a second reader.
							intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
							intent.putExtra("BookId", book.id)
							intent.putExtra("PageId", 0)
							// getIntent() is the intent that launched this preview, not the new
							// intent being built; a promo launch forwards its section and chapter,
							// each defaulting to 1.
							if (getIntent().getBooleanExtra("IS_BOOK_PROMO", false)) {
								intent.putExtra("SectionId",
									getIntent().getIntExtra("SectionId", 1))
								intent.putExtra("ChapterId",
									getIntent().getIntExtra("ChapterId", 1))
							} else {
								intent.putExtra("SectionId", 1)
								intent.putExtra("ChapterId", 1)
							}
							startActivity(intent)
						}
					},
					// download failed
					{
						sendFirebaseEvent(firebaseAnalytics, "download_fail_${book.id}")
					}
				)
			}
		}
	}



	/**
	 * Add book to user shelf
	 * this method is used when book is downloaded
	 */
	fun updateShelf(bookData: BookData) {
		val readerPref = this.getSharedPreferences("sylanix.reader.pref",
			Context.MODE_PRIVATE)
		// A missing key returns the empty default, so the first book starts a new list.
		var shelfBooks = readerPref.getString("StoreShelfBooks", "")!!
		// A book already on the shelf keeps its one entry.
		if (app.getShelfBookIds().contains(bookData.id)) return

		// Entries are joined by ~~ and only when the string already has content; for example, ""
		// becomes "12~1~1~0~0~2~0~false", and then adding id 15 appends "~~15~1~1~0~0~2~0~false".
		shelfBooks = "$shelfBooks${if (shelfBooks.isNotBlank()) "~~" else ""}" +
				"${bookData.id}~1~1~0~0~2~0~false"
		val prefEditor = readerPref.edit()
		prefEditor.putString("StoreShelfBooks", shelfBooks)
		// apply preferences
		prefEditor.apply()
	}
}
