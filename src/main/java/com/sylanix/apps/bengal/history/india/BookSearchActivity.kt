/*
 * Searches every section of one book for a keyword passed in the launching intent and lists the
 * matching lines. onCreate styles the toolbar, then posts the scan to the main looper. Each
 * section file is read line by line: chapter markers update the current chapter, and the first
 * matching line in each chapter becomes a BookSearchData. The collected array is stored in
 * searches, which the ad banner check, the adapter and the click handler all read, so they are
 * wired up only after it is assigned.
 */
package com.sylanix.apps.bengal.history.india

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.sylanix.apps.bengal.history.india.data.BookSearchData
import java.io.File
import java.io.FileInputStream
import java.util.Locale

class BookSearchActivity : AppCompatActivity() {
    /**
     * Stays -1 when the intent carries no BOOK_ID; the value is reused in file paths, the
     * thumbnail and the reader intent.
     */
    private var bookId = -1
    /**
     * Assigned only inside the posted block, and reading this lateinit before then throws.
     */
    private lateinit var searches: Array<BookSearchData>
    private lateinit var app: ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_search)
        app = application as ReaderApplication
        bookId = intent.getIntExtra("BOOK_ID", -1)
        val keyword = intent.getStringExtra("KEYWORD")
        val accentColor = ContextCompat.getColor(this, R.color.colorAccent)
        this.findViewById<Toolbar>(R.id.book_search_toolbar).title = "Results for '$keyword'"
        this.findViewById<Toolbar>(R.id.book_search_toolbar)
            .setTitleTextColor(accentColor)
        val imgBack = ContextCompat.getDrawable(this, R.drawable.btn_back_material);
        if(imgBack!=null)
            imgBack.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        this.findViewById<Toolbar>(R.id.book_search_toolbar).navigationIcon = imgBack;
        // Tapping the back icon closes the screen.
        findViewById<Toolbar>(R.id.book_search_toolbar).setNavigationOnClickListener {
            finish()
        }
        // The empty view shows while the list has no adapter or zero rows, so the text is visible
        // both before results arrive and when nothing matches.
        findViewById<ListView>(R.id.book_search_list)
            .emptyView = findViewById<TextView>(R.id.book_search_not_available_text)

        // Runs after onCreate returns, still on the main thread, so views can be touched directly
        // inside.
        Handler(Looper.getMainLooper()).post {
            val bookMeta = app.loadBookMeta(bookId)
            val searchList = ArrayList<BookSearchData>()
            if (bookMeta != null) {
                for (section in bookMeta.sections) {
                    var found = false
                    // Chapter numbers are 1-based, and lines before the first marker count as
                    // chapter 1.
                    var foundChapter = 1
                    // the bundled book reads its sections from assets, others from the files dir
                    val stream = when (bookId) {
                        9503 -> assets.open("section" + section.id + ".bml")
                        else -> FileInputStream(File(filesDir.absolutePath + "/" + bookId + "/section" + section.id + ".bml"))
                    }
                    stream.bufferedReader().forEachLine {
                        if (it.contains("~~chapter~~")) {
                            // A marker such as ~~chapter~~3~~ splits into empty, chapter, 3 and
                            // empty, so element 2 gives 3; resetting found lets each chapter yield
                            // one hit.
                            foundChapter = it.split("~~")[2].toInt()
                            found = false
                        } else if (!found && !it.startsWith("~~") && it.isNotEmpty() && it.lowercase(Locale.getDefault()).contains(keyword!!.lowercase(Locale.getDefault()))) {
                            found = true
                            // chapters[foundChapter - 1] turns the 1-based number into an index,
                            // so chapter 3 reads chapters[2].
                            searchList.add(
                                BookSearchData(
                                    section.title,
                                    section.chapters[foundChapter - 1],
                                    it.trim(),
                                    section.id,
                                    foundChapter
                                )
                            )
                        }
                    }
                }
            }
            searches = searchList.toTypedArray()
            // Must come after searches is assigned, since it checks its size.
            adBannerVisibility()
            if (searches.isEmpty()) {
                this.findViewById<TextView>(R.id.book_search_not_available_text).text =
                    "No results found!.."
            }
            this.findViewById<ListView>(R.id.book_search_list).adapter = SearchResultsAdapter()
            this.findViewById<ListView>(R.id.book_search_list)
                .onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val item = searches[position]
                val intent = Intent(this, BookReaderActivity::class.java)
                intent.putExtra("BookId", bookId)
                // sectionIndex holds the section id and chapterIndex the 1-based chapter number;
                // the reader opens at page 0.
                intent.putExtra("SectionId", item.sectionIndex)
                intent.putExtra("ChapterId", item.chapterIndex)
                intent.putExtra("PageId", 0)
                startActivity(intent)
            }
        }
    }

    private fun adBannerVisibility(){
        // The banner is shown only when ads are not removed and there is at least one result, and
        // is hidden otherwise.
        if(!app.adsRemoved && searches.isNotEmpty()){
            val adBannerView = findViewById<LinearLayout>(R.id.store_book_search_ad_banner)
            showBanner(this, adBannerView)
        } else {
            findViewById<LinearLayout>(R.id.store_book_search_ad_banner).visibility = View.GONE
        }
    }



    /**
     * Holds no items of its own; getCount and getView read searches directly, so the rows follow
     * that array.
     */
    private inner class SearchResultsAdapter : ArrayAdapter<String>(
        this@BookSearchActivity,
        R.layout.fragment_bookmark
    ) {
        override fun getCount(): Int {
            return searches.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val viewHolder: ViewHolder
            // Only new rows are inflated and get their child views cached in the tag; recycled
            // rows reuse the cached views.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                viewHolder = ViewHolder()
                viewHolder.thumbnail = view.findViewById(R.id.fragment_book_thumbnail_img)
                viewHolder.sectionView = view.findViewById(R.id.fragment_section_title)
                viewHolder.chapterView = view.findViewById(R.id.fragment_chapter_title)
                viewHolder.contentView = view.findViewById(R.id.fragment_book_content)
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as ViewHolder
            }
            val result = searches[position]
            // Every row loads the same image, keyed by bookId.
            showImage(this@BookSearchActivity, "https://cdn.bookstore.example/books/store/english/$bookId.png", viewHolder.thumbnail);
            viewHolder.sectionView.text = result.sectionTitle
            viewHolder.chapterView.text = result.chapterTitle
            viewHolder.contentView.text = result.lineContent
            return view!!
        }
    }

    /**
     * Cached child views of one row, kept in that row's tag.
     */
    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var sectionView: TextView
        lateinit var chapterView: TextView
        lateinit var contentView: TextView
    }
}
