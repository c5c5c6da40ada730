/*
 * Checks rules directly, without going through the screens: how BookmarkData splits its tilde
 * lines, how BookParser pages one chapter of a section file, how loadStoreJSON builds categories
 * from the store and the shelf, and how HTTPManager.getJSON reports bad answers. Each test works
 * on the application, its preferences and filesDir.
 */
package com.sylanix.apps.bengal.history.india

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import com.sylanix.apps.bengal.history.india.data.BookData
import com.sylanix.apps.bengal.history.india.data.BookmarkData
import com.sylanix.apps.bengal.history.india.reader.utils.BookParser
import com.sylanix.apps.bengal.history.india.util.HTTPManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun bookmarkDataReadsShelfEntriesAndBookmarksWhoseTextHoldsTildes() {
        val shelf = BookmarkData()
        // A shelf entry has eight fields: book, section, chapter, page, background, font size,
        // font face and orientation. It carries no text, so content stays empty.
        shelf.setData("9504~2~3~4~5~1~2~true")
        val intent = Intent()
        shelf.setValuesToIntent(intent)
        assertEquals(listOf(9504, 2, 3, 4, 5, 1, 2), listOf("BookId", "SectionId", "ChapterId", "PageId", "BackgroundId", "FontSize", "FontFace").map { intent.getIntExtra(it, -1) })
        assertTrue(intent.getBooleanExtra("ScreenOrientation", false))
        assertEquals("", shelf.content)

        val bookmark = BookmarkData()
        // A bookmark adds a title after the section id and another after the chapter id, then ends
        // with its text. Splitting stops before the text, so "a ~ b ~ c" keeps its tildes. Here
        // 9503 is the book, 2 "Sultans" the section and 1 "Ilyas" the chapter, followed by page 6,
        // background 3, font size 4, font face 1 and orientation false.
        bookmark.setData("9503~2~Sultans~1~Ilyas~6~3~4~1~false~a ~ b ~ c")
        assertEquals(listOf("Sultans", "Ilyas", "a ~ b ~ c"), listOf(bookmark.sectionTitle, bookmark.chapterTitle, bookmark.content))
        assertEquals(listOf(2, 1, 6, 3, 4, 1), listOf(bookmark.sectionId, bookmark.chapterId, bookmark.pageId, bookmark.backgroundId, bookmark.fontSize, bookmark.fontFace))
    }

    @Test
    fun theParserReadsOnlyTheAskedChapterAndKeepsEveryPageWithinTheHeight() {
        val file = File(app.filesDir, "section1.bml")
        // Three chapters; only chapter 2 has a heading, title, description, header, 400 words to
        // fill several pages, two paragraphs split by a blank line, and an image line.
        file.writeText("~~chapter~~1\n~~title~~One\nfirst\n~~chapter~~2\n~~heading~~Book\n~~title~~Two\n~~desc~~About two\n" +
            "~~header~~Part\n" + "word ".repeat(400) + "\nsame paragraph\n\nnext paragraph\n~~img~~map.png~~Map\n~~chapter~~3\nthird\n")
        val paint = Paint()
        val parse = { chapter: Int -> BookParser(file.path, app.filesDir.path + "/", app.assets)
            .loadChapter(false, chapter, paint, 200f, 300f, 10f, 24f, 20f, 16f, 8f) }
        val chapter = parse(2)!!
        assertTrue(chapter.pages.size > 2)
        val scripts = chapter.pages.flatMap { page -> page.commands.map { it.type to it.script } }
        // Heading, title and description come first, each script ending in a space.
        assertEquals(listOf(CommandType.ChapterPageHeading to "Book ", CommandType.ChapterTitle to "Two ", CommandType.ChapterDesc to "About two "), scripts.take(3))
        val lines = scripts.map { it.second.trim() }
        assertFalse(lines.any { it == "first" || it == "third" })
        // Exactly one command sits between the two paragraphs' lines.
        assertEquals(lines.indexOf("same paragraph") + 2, lines.indexOf("next paragraph"))
        // map.png does not exist yet, so the image line yields no Image command.
        assertFalse(scripts.any { it.first == CommandType.Image })
        // The test charges each command a fixed height by type; every page's total must stay
        // within 300, the height passed to loadChapter.
        for (page in chapter.pages) {
            val height = page.commands.sumOf { command ->
                when (command.type) {
                    CommandType.NewLine -> 8.0
                    CommandType.ChapterTitle -> 32.0
                    CommandType.ChapterPageHeading, CommandType.ImageCR -> 18.0
                    CommandType.Header1 -> 28.0
                    else -> 24.0
                }
            }
            assertTrue("page of $height", height <= 300)
        }

        // Once a 400 by 100 PNG exists under that name, the chapter ends with Image followed by
        // ImageCR.
        Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, File(app.filesDir, "map.png").outputStream())
        val withImage = parse(2)!!.pages.flatMap { it.commands }
        assertEquals(listOf(CommandType.Image, CommandType.ImageCR), withImage.takeLast(2).map { it.type })
        // A chapter number not in the file and a missing file both give null.
        assertNull(parse(4))
        assertNull(BookParser(File(app.filesDir, "none.bml").path, "", app.assets).loadChapter(false, 1, paint, 200f, 300f, 10f, 24f, 20f, 16f, 8f))
    }

    @Test
    fun theStoreListsTheLibraryOnlyWithShelfBooksAndDropsUnknownIds() {
        val store = JSONObject(app.assets.open("store-be.json").bufferedReader().readText())
        // Adds 4242, an id no book has, to the first category.
        store.getJSONArray("Categories").getJSONObject(0).getJSONArray("book_ids").put(4242)
        pref.edit().putString("StoreShelfBooks", "").commit()
        // With an empty shelf there is no "Your Library" category, and the unknown id is dropped,
        // leaving 9503 and 9504 in order.
        app.loadStoreJSON(store)
        val titles = app.storeData.getCategories().map { it.title }
        assertEquals(listOf("Ancient Bengal", "Medieval Bengal", "Modern Bengal", "More Apps"), titles)
        assertEquals(listOf(9503, 9504), app.storeData.getCategories()[0].getPageData().map { (it as BookData).id })

        // The first entry has a non-numeric book id and is skipped, so only 9506 is read.
        pref.edit().putString("StoreShelfBooks", "x~1~1~0~0~2~0~false~~9506~1~1~0~0~2~0~false").commit()
        assertEquals(listOf(9506), app.getShelfBookIds().toList())
        app.loadStoreJSON(store)
        assertEquals("Your Library", app.storeData.getCategories()[0].title)
        // A lowercase query still finds "A Short History of Bengal".
        assertEquals(listOf(9503), app.searchStore("a short history").map { it.id })
    }

    @Test
    fun requestsThatFailOrAreNotJsonReportFailure() {
        val results = mutableListOf<String>()
        HTTPManager.getJSON(app, "https://cdn.example/books/store/none.json") { ok, code, json, _ -> results.add("$ok $code ${json == null}") }
        HTTPManager.getJSON(app, "https://cdn.example/books/store/bengali/book_store_be_version.txt") { ok, code, json, array -> results.add("$ok $code ${json == null && array == null}") }
        // The callbacks may come in either order, so results are compared as a set. A missing file
        // gives 404; a text file that is not JSON gives 200 with neither object nor array; both
        // report false.
        idleUntil("answers") { results.size == 2 }
        assertEquals(setOf("false 404 true", "false 200 true"), results.toSet())
    }
}
