/*
 * Shows the saved bookmarks in a list and lets the user open one in BookReaderActivity or delete
 * it. onCreate loads the bookmarks array from ReaderApplication, styles the toolbar and attaches a
 * BookmarksAdapter that reads that array by position. A tap on a row offers Open or Delete.
 * Deletion edits the "~~"-separated PrefBookmarks string in shared preferences, then reloads the
 * array and sets a new adapter so the list, empty view and ad banner follow the new state.
 */
package com.sylanix.apps.bengal.history.india

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.sylanix.apps.bengal.history.india.data.BookmarkData

class BookmarkActivity : AppCompatActivity() {

    private lateinit var app: ReaderApplication
    /**
     * Read by the adapter on every getCount and getView call, so reassigning it and then setting a
     * new adapter is how the list refreshes.
     */
    private lateinit var bookmarks: Array<BookmarkData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks)

        app = application as ReaderApplication
        // Must be loaded before adBannerVisibility, which checks whether the array is empty.
        bookmarks = app.getBookmarks()

        adBannerVisibility()

        val accentColor = ContextCompat.getColor(this, R.color.colorAccent)
        findViewById<Toolbar>(R.id.bookmarks_toolbar).title = "Bookmarks"
        findViewById<Toolbar>(R.id.bookmarks_toolbar).setTitleTextColor(accentColor)
        val drawable = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        // BlendModeColorFilter exists only from API 29 (Q), so older devices use the PorterDuff
        // overload with the same SRC_ATOP tint.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable?.colorFilter = BlendModeColorFilter(accentColor, BlendMode.SRC_ATOP)
        } else {
            drawable?.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        }

        findViewById<Toolbar>(R.id.bookmarks_toolbar).navigationIcon = drawable
        // A tap on the back icon closes this screen.
        findViewById<Toolbar>(R.id.bookmarks_toolbar).setNavigationOnClickListener { finish() }

        // When the adapter's count is zero, the ListView hides itself and shows this text instead.
        findViewById<ListView>(R.id.bookmarks_list).emptyView =
            findViewById(R.id.bookmarks_not_available_text)
        findViewById<ListView>(R.id.bookmarks_list).adapter = BookmarksAdapter()

        // The tapped position is captured by both closures and later indexes the bookmarks array
        // and the split preference list alike, so the two are expected to be in the same order.
        findViewById<ListView>(R.id.bookmarks_list).setOnItemClickListener { _, _, position, _ ->
            askUser(this, "Please Select", "What do you want to do?",
                Pair("Open") {
                    openBookmarks(position)
                },
                Pair("Delete") {
                    deleteBookmarks(position)
                }
            )
        }
    }

    private fun adBannerVisibility() {
        // The banner is hidden either when ads were removed or when there is nothing to show.
        if (app.adsRemoved || bookmarks.isEmpty()) {
            findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).visibility = LinearLayout.GONE
        } else {
            showBanner(this, findViewById<LinearLayout>(R.id.store_bookmark_ad_banner))
        }
    }

    fun openBookmarks(position: Int) {
        val intent = Intent(this, BookReaderActivity::class.java)
        val data = bookmarks[position]
        // The bookmark's fields travel in the intent, and the application is told the book id
        // before the reader starts.
        data.setValuesToIntent(intent)
        app.setBookData(data.bookId)

        startActivity(intent)
    }

    fun deleteBookmarks(position: Int) {
        val settings = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // The "" default means a missing key yields an empty string, which keeps the !! from
        // failing.
        val bookmarksPref = settings.getString("PrefBookmarks", "")!!.trim()
        Log.e("WHILOGS", bookmarksPref)
        val bookmarksList = bookmarksPref.split("~~").toMutableList()

        // Only the entry at this position is removed, so an equal or longer entry elsewhere stays.
        val exactBookmark: String = bookmarksList[position]
        // Worked cases with "A~~B~~C": position 0 strips "A~~" giving "B~~C"; position 2 drops C
        // and rejoins, giving "A~~B"; a single entry "A" is replaced by "", leaving an empty
        // string.
        val newBookmarkPref = when {
            // The branch is chosen by the in-memory bookmarks size, not by the size of the split
            // list.
            bookmarks.size > 1 -> {
                when (position) {
                    0 -> {
                        bookmarksPref.removePrefix("${bookmarksList[position]}~~") //first entry, removed with the following separator
                    }
                    else -> {
                        bookmarksList.filterIndexed { index, _ -> index != position }.joinToString("~~") //later entry, removed with the preceding separator
                    }
                }
            }
            else -> {
                // The match here ignores case.
                bookmarksPref.replace(exactBookmark, "", true) //removing last/single bookmark
            }
        }

        val editor = settings.edit()
        editor.putString("PrefBookmarks", newBookmarkPref)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the reload below already sees the new value.
        editor.apply()

        showMessageDialog(this, "Bookmarks", "The bookmarked page has been deleted from your favorites list.") { }

        // The array is fetched again from the application rather than edited locally, and the
        // banner is hidden once no bookmarks remain.
        bookmarks = app.getBookmarks()
        if (bookmarks.isEmpty()) {
            findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).visibility = LinearLayout.GONE
        }
        // A fresh adapter replaces the old one, so the rows and the empty view reflect the
        // reloaded array.
        findViewById<ListView>(R.id.bookmarks_list).adapter = BookmarksAdapter()
    }

    /**
     * Caches a row's subviews in its tag so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var sectionView: TextView
        lateinit var chapterView: TextView
        lateinit var contentView: TextView
    }

    /**
     * The ArrayAdapter holds no items of its own; the overridden getCount and getView take all
     * data from bookmarks.
     */
    private inner class BookmarksAdapter : ArrayAdapter<String>(this@BookmarkActivity, R.layout.fragment_bookmark) {
        override fun getCount(): Int {
            return bookmarks.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder: ViewHolder
            val data = bookmarks[position]
            // A new row is inflated only when the ListView has none to recycle; otherwise the
            // cached holder is reused.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                holder = ViewHolder()
                holder.thumbnail = convertView.findViewById(R.id.fragment_book_thumbnail_img)
                holder.sectionView = convertView.findViewById(R.id.fragment_section_title)
                holder.chapterView = convertView.findViewById(R.id.fragment_chapter_title)
                holder.contentView = convertView.findViewById(R.id.fragment_book_content)

                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            // The thumbnail path is the fixed store path plus the bookId and ".png", so bookId 12
            // ends the path in "12.png".
            val imgUrl = "https://cdn.example/books/store/english/" + data.bookId + ".png"
            showImage(this@BookmarkActivity, imgUrl, holder.thumbnail)
            holder.sectionView.text = data.sectionTitle
            holder.chapterView.text = data.chapterTitle
            holder.contentView.text = data.content

            return convertView
        }
    }
}
