/*
 * Lists the store books that match the keyword passed in the starting intent and opens the one the
 * user taps. onCreate runs the search once through ReaderApplication and keeps the results in
 * books, which the inner adapter reads for both the row count and each row. A tap stores the
 * chosen book on the application object. It then opens the reader if the book's id is on the
 * shelf, or the preview otherwise. A banner is shown only when ads are not removed and the search
 * found at least one book.
 */
package com.sylanix.apps.bengal.history.india

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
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

import com.sylanix.apps.bengal.history.india.data.BookData

class StoreSearchActivity : AppCompatActivity() {

    private lateinit var app: ReaderApplication
    private lateinit var books: Array<BookData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_search)
        app = application as ReaderApplication
        // The !! throws NullPointerException if the intent carries no "KEYWORD" extra, so every
        // caller must supply it.
        val keyword = intent.getStringExtra("KEYWORD")!!
        // books must be set before the adapter is attached below, because getCount and getView
        // read it.
        books = app.searchStore(keyword)

        if (!app.adsRemoved) {
            // An empty result shows no banner, only the empty-list text.
            if (books.size != 0) {
                val adBannerContainer = findViewById<LinearLayout>(R.id.adBanner)
                showBanner(this, adBannerContainer)
            }
        }

        val accentColor = ContextCompat.getColor(this, R.color.colorAccent)
        findViewById<Toolbar>(R.id.book_store_search_toolbar).title = "Results for '" + keyword + "'"
        findViewById<Toolbar>(R.id.book_store_search_toolbar).setTitleTextColor(accentColor)
        val icon = ContextCompat.getDrawable(this, R.drawable.btn_back_material)

        // BlendModeColorFilter needs API 29 (Q), so older devices use the PorterDuff overload;
        // both tint the back icon with the accent colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            icon?.colorFilter = BlendModeColorFilter(accentColor, BlendMode.SRC_ATOP)
        } else {
            icon?.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        }
        findViewById<Toolbar>(R.id.book_store_search_toolbar).navigationIcon = icon

        // The back icon closes the screen.
        findViewById<Toolbar>(R.id.book_store_search_toolbar).setNavigationOnClickListener { finish() }
        // While the adapter count is zero, ListView hides itself and shows this text instead.
        findViewById<ListView>(R.id.book_store_search_list).emptyView = findViewById<TextView>(R.id.book_store_search_not_available_text)
        findViewById<ListView>(R.id.book_store_search_list).adapter = SearchResultsAdapter()
        findViewById<ListView>(R.id.book_store_search_list).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            app.bookData = books[position]
            val shelfBooks = app.getShelfBookIds()
            Log.d("WHILOGS", "contains " + shelfBooks.contains(books[position].id))
            // books already on the shelf open in the reader, others in the preview
            val activityClass = if (shelfBooks.contains(books[position].id))
                BookReaderActivity::class.java else BookPreviewActivity::class.java
            val intent = Intent(this, activityClass)
            // Extras are written only when a shelf entry has the same id; a preview launch
            // normally finds none and starts with a bare intent.
            app.getShelfBooks().firstOrNull { it.bookId == books[position].id }?.setValuesToIntent(intent)
            startActivity(intent)
        }

    }

    /**
     * The base ArrayAdapter gets no items; the count and rows come from books through the
     * overrides.
     */
    private inner class SearchResultsAdapter : ArrayAdapter<String>(this, R.layout.fragment_bookmark) {
        override fun getCount(): Int {
            return books.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val book = books[position]
            var itemView: View
            val holder: ViewHolder
            // A new row is inflated once and its views cached in the tag; recycled rows reuse that
            // holder instead of calling findViewById again.
            if (convertView == null) {
                itemView = layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)

                holder = ViewHolder()
                holder.thumbnail = itemView.findViewById(R.id.fragment_book_thumbnail_img)
                holder.sectionView = itemView.findViewById(R.id.fragment_section_title)
                holder.chapterView = itemView.findViewById(R.id.fragment_chapter_title)
                holder.contentView = itemView.findViewById(R.id.fragment_book_content)

                itemView.tag = holder
            } else {
                itemView = convertView
                holder = itemView.tag as ViewHolder
            }

            // The thumbnail name is the book id plus ".png", so book 42 loads 42.png from the
            // store folder.
            val url = "https://cdn.bookstore.example/books/store/english/" + book.id + ".png"
            showImage(this@StoreSearchActivity, url, holder.thumbnail)

            // The row reuses the bookmark layout: the section slot shows the title, the chapter
            // slot the author and the content slot the description.
            holder.sectionView.text = book.title
            holder.chapterView.text = book.author
            holder.contentView.text = book.desc
            return itemView
        }
    }

    /**
     * Holds one row's four views, looked up once when the row is inflated.
     */
    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var sectionView: TextView
        lateinit var chapterView: TextView
        lateinit var contentView: TextView
    }

}
