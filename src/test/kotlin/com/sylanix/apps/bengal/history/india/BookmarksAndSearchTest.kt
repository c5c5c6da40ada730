/*
 * Robolectric tests of the ways into a book from outside the reader: store tabs, the bookmark list
 * with its open and delete choices, search within a book and across the store, the last-read entry
 * and a one-time notice about stored bookmarks. Bookmarks and shelf places are seeded as
 * tilde-joined preference strings, and each test checks the extras of the intent started.
 */
package com.sylanix.apps.bengal.history.india

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.sylanix.apps.bengal.history.india.dialog.SearchDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BookmarksAndSearchTest {

    /**
     * The shelf record's first seven fields map in order to BookId, SectionId, ChapterId, PageId,
     * BackgroundId, FontSize and FontFace, and the trailing true to ScreenOrientation; tab 3's
     * first book opens its preview and loads book 9506.
     */
    @Test
    fun aShelfBookOpensAtItsSavedPlaceAndOtherBooksOpenTheirPreview() {
        pref.edit().putString("StoreShelfBooks", "9503~2~1~4~3~1~1~true").commit()
        val home = startHome()
        tabList(home, 0).performItemClick(null, 0, 0)
        val reader = shadowOf(home).nextStartedActivity
        assertEquals(BookReaderActivity::class.java.name, reader.component!!.className)
        assertEquals(listOf(9503, 2, 1, 4, 3, 1, 1), listOf("BookId", "SectionId", "ChapterId", "PageId", "BackgroundId", "FontSize", "FontFace").map { reader.getIntExtra(it, -1) })
        assertTrue(reader.getBooleanExtra("ScreenOrientation", false))

        tabList(home, 3).performItemClick(null, 0, 0)
        assertEquals(BookPreviewActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(9506, app.bookData!!.id)
    }

    @Test
    fun bookmarksAreListedOpenedAndDeletedOneByOne() {
        // Records are joined by ~~ and fields by ~; this text itself contains a ~ and still shows
        // whole, so everything after the tenth field separator is text.
        val first = "9503~1~Ancient~2~Kingdoms~3~0~2~0~false~The Gauda kings ~ ruled"
        val second = "9503~2~Sultans~1~Independent~0~1~3~1~true~Ilyas Shah"
        pref.edit().putString("PrefBookmarks", "$first~~$second~~$second").commit()
        val activity = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.bookmarks_list)
        assertEquals(listOf("Ancient", "Kingdoms", "The Gauda kings ~ ruled"),
            listOf(R.id.fragment_section_title, R.id.fragment_chapter_title, R.id.fragment_book_content).map { rowText(list, 0, it) })

        list.performItemClick(null, 0, 0)
        // OK opens and cancel deletes. Opening the first record gives book 9503, section 1,
        // chapter 2, page 3, background 0, size 2, face 0: fields 0, 1, 3 and 5 to 8.
        dialogTitled("Please Select")!!.click(R.id.okDialogBtn)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(9503, 1, 2, 3, 0, 2, 0), listOf("BookId", "SectionId", "ChapterId", "PageId", "BackgroundId", "FontSize", "FontFace").map { open.getIntExtra(it, -1) })

        // the same page saved twice: only the tapped one goes
        list.performItemClick(null, 2, 2)
        dialogTitled("Please Select")!!.click(R.id.cancelDialogBtn)
        assertEquals("$first~~$second", pref.getString("PrefBookmarks", ""))

        list.performItemClick(null, 0, 0)
        dialogTitled("Please Select")!!.click(R.id.cancelDialogBtn)
        assertEquals(second, pref.getString("PrefBookmarks", ""))
        assertEquals(1, list.adapter.count)
        assertEquals("Sultans", rowText(list, 0, R.id.fragment_section_title))

        list.performItemClick(null, 0, 0)
        dialogTitled("Please Select")!!.click(R.id.cancelDialogBtn)
        assertEquals("", pref.getString("PrefBookmarks", null))
        // The stored string is left empty rather than removed, and the list gives way to the
        // not-available text while the ad banner hides.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bookmarks_not_available_text).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.store_bookmark_ad_banner).visibility)
        tapBackArrow(activity.findViewById(R.id.bookmarks_toolbar))
        assertTrue(activity.isFinishing)
    }

    /**
     * A three-letter keyword is turned down with the dialog kept open, while AKBAR is passed on
     * unchanged. Results list one row per matching chapter, each snippet holding Akbar in its own
     * case; row 2 opens section 2 chapter 2 at page 0. An unknown word shows the no-results text.
     */
    @Test
    fun inBookSearchListsTheFirstMatchOfEachChapterWhateverTheCase() {
        val reader = openReader(place(1, 1, 0))
        reader.findViewById<View>(R.id.readerMenuSearch).performClick()
        val dialog = latestDialog as SearchDialog
        dialog.findViewById<EditText>(R.id.searchEditText).setText("Akb")
        dialog.click(R.id.okDialogBtn)
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.search_not_good), dialog.text(R.id.titleDialogTxt))
        dialog.findViewById<EditText>(R.id.searchEditText).setText("AKBAR")
        dialog.click(R.id.okDialogBtn)
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(9503, intent.getIntExtra("BOOK_ID", -1))
        assertEquals("AKBAR", intent.getStringExtra("KEYWORD"))

        // Reuses the reader's intent, which the second search below changes in place.
        val search = Robolectric.buildActivity(BookSearchActivity::class.java, intent).setup().get()
        val list = search.findViewById<ListView>(R.id.book_search_list)
        // Results fill in after setup, so the test polls for the adapter.
        idleUntil("results") { list.adapter != null }
        assertEquals(listOf("Kingdoms of Gauda and Vanga", "The Independent Sultans", "From Mughal Province to Company Rule"),
            (0 until list.adapter.count).map { rowText(list, it, R.id.fragment_chapter_title) })
        assertTrue((0 until list.adapter.count).all { rowText(list, it, R.id.fragment_book_content).contains("Akbar") })
        list.performItemClick(null, 2, 2)
        val open = shadowOf(search).nextStartedActivity
        assertEquals(listOf(9503, 2, 2, 0), listOf("BookId", "SectionId", "ChapterId", "PageId").map { open.getIntExtra(it, -1) })

        intent.putExtra("KEYWORD", "Napoleon")
        val none = Robolectric.buildActivity(BookSearchActivity::class.java, intent).setup().get()
        idleUntil("no results") { none.findViewById<TextView>(R.id.book_search_not_available_text).text == "No results found!.." }
        tapBackArrow(none.findViewById(R.id.book_search_toolbar))
        assertTrue(none.isFinishing)
    }

    /**
     * Each search opens from the home menu. The first word matches one book off the shelf, whose
     * row opens its preview; the title words match the shelf book once and open the reader at its
     * saved section 2, chapter 2, page 1.
     */
    @Test
    fun storeSearchListsEachMatchingBookOnceAndOpensIt() {
        pref.edit().putString("StoreShelfBooks", "9503~2~2~1~0~2~0~false").commit()
        val home = startHome()
        val results = { word: String ->
            shadowOf(home).clickMenuItem(R.id.action_search)
            val dialog = latestDialog as SearchDialog
            dialog.findViewById<EditText>(R.id.searchEditText).setText(word)
            dialog.click(R.id.okDialogBtn)
            Robolectric.buildActivity(StoreSearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        }
        val sultan = results("sultan")
        val list = sultan.findViewById<ListView>(R.id.book_store_search_list)
        assertEquals(listOf("The Bengal Sultanate"), (0 until list.adapter.count).map { rowText(list, it, R.id.fragment_section_title) })
        list.performItemClick(null, 0, 0)
        assertEquals(BookPreviewActivity::class.java.name, shadowOf(sultan).nextStartedActivity.component!!.className)

        val shelf = results("A Short History")
        val shelfList = shelf.findViewById<ListView>(R.id.book_store_search_list)
        assertEquals(1, shelfList.adapter.count)
        shelfList.performItemClick(null, 0, 0)
        val open = shadowOf(shelf).nextStartedActivity
        assertEquals(listOf(9503, 2, 2, 1), listOf("BookId", "SectionId", "ChapterId", "PageId").map { open.getIntExtra(it, -1) })
        tapBackArrow(shelf.findViewById(R.id.book_store_search_toolbar))
        assertTrue(shelf.isFinishing)
    }

    /**
     * With no last-read ids a dialog says so; once the four ids are stored, the entry opens the
     * reader with them.
     */
    @Test
    fun lastReadOpensTheLastPlaceOrSaysThereIsNone() {
        val home = startHome()
        shadowOf(home).clickMenuItem(R.id.action_last_read)
        assertNotNull(dialogTitled("No last read page"))
        pref.edit().putInt("LastReadBookId", 9503).putInt("LastReadSectionId", 2).putInt("LastReadChapterId", 2).putInt("LastReadPageId", 3).commit()
        shadowOf(home).clickMenuItem(R.id.action_last_read)
        val open = shadowOf(home).nextStartedActivity
        assertEquals(listOf(9503, 2, 2, 3), listOf("BookId", "SectionId", "ChapterId", "PageId").map { open.getIntExtra(it, -1) })
    }

    @Test
    fun oldBookmarksAreReportedResetOnce() {
        // One stored record and two starts: the Sorry dialog is counted exactly once over both.
        pref.edit().putString("PrefBookmarks", "9503~1~A~1~B~0~0~2~0~false~text").commit()
        startHome()
        startHome()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(R.id.titleDialogTxt)?.text == "Sorry" })
    }
}
