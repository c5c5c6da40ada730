/*
 * Drives the app end to end against the local HTTPS content server: store updates, book previews
 * and downloads, reader asset downloads, course images and the served app lists. Each test builds
 * activities with Robolectric, then polls with idleUntil, because downloads finish on other
 * threads and post back to the main looper. Server failure is forced with whileServerDown and
 * slowness with the stubs.server.slow property; the server reads both on each request. Results are
 * checked through views, dialogs found by title, files in filesDir and the StoreShelfBooks
 * preference.
 */
package com.sylanix.apps.bengal.history.india

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.sylanix.apps.bengal.history.india.dialog.ReadSettingsDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentServerJobsTest {

    @Test
    fun aNewerStoreIsDownloadedSavedAndShownAndTheNextStartReadsIt() {
        val home = startHome()
        // The update dialog appears only after the newer store has been fetched, so the version
        // and the saved store-be.json are checked after it.
        idleUntil("new store") { dialogTitled("New books!..") != null }
        assertEquals(7, app.getStoreVersionNo())
        assertTrue(File(app.filesDir, "store-be.json").exists())
        dialogTitled("New books!..")!!.click(R.id.okDialogBtn)
        // Tab 1's first row shows the new book only after the dialog is dismissed.
        idleUntil("new book") { rowText(tabList(home, 1), 0, R.id.fragment_book_title_txt) == "Rivers of Bengal" }

        // A second home screen reads the saved store-be.json at start, so the new book is there
        // without waiting.
        val again = startHome()
        assertEquals("Rivers of Bengal", rowText(tabList(again, 1), 0, R.id.fragment_book_title_txt))
    }

    @Test
    fun aStoreVersionNotAboveTheStoredOneChangesNothing() {
        // The first test finds the served store at version 7, so storing 7 first means the served
        // store is not newer.
        app.setStoreVersionNo(7)
        startHome()
        // Nothing should happen, so no condition can end the wait; about three seconds of idling
        // and sleeping give the version check time to answer and be ignored.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertNull(dialogTitled("New books!.."))
        assertFalse(File(app.filesDir, "store-be.json").exists())
    }

    @Test
    fun aStoreBookIsPreviewedDownloadedShelvedAndOpened() {
        val home = startHome()
        tabList(home, 1).performItemClick(null, 1, 1)
        // The clicked row starts the preview; its intent is read back from the home activity's
        // shadow and reused to build two previews.
        val opened = shadowOf(home).nextStartedActivity
        val preview = Robolectric.buildActivity(BookPreviewActivity::class.java, opened).setup().get()
        // the same preview opened a second time, from a notification
        val twice = Robolectric.buildActivity(BookPreviewActivity::class.java, opened).setup().get()
        val text = { id: Int -> preview.findViewById<TextView>(id).text.toString() }
        assertEquals("The Pala Empire", text(R.id.book_preview_title_text))
        // The expected texts come from app.bookData, which holds the clicked book.
        assertEquals("Publish: " + app.bookData!!.published, text(R.id.book_preview_publisher_text))
        assertEquals(app.bookData!!.tags.joinToString(", "), text(R.id.book_preview_keywords_text))
        assertEquals(app.bookData!!.comments.joinToString("\n\n"), text(R.id.book_preview_comments))
        assertEquals(listOf(app.bookData!!.author, app.bookData!!.desc), listOf(text(R.id.book_preview_author_text), text(R.id.book_preview_desc_text)))
        assertEquals("${app.bookData!!.downloadSize}KB", text(R.id.book_preview_book_size))

        val button = preview.findViewById<Button>(R.id.book_preview_download_btn)
        button.performClick()
        idleUntil("download") { button.text == "COMPLETED" }
        assertTrue(File(app.filesDir, "9504/section1.bml").exists())
        // Shelf entries are joined by "~~", so the entry for 9504 follows the bundled one. Its
        // fields are book, section, chapter, page, background, font size, font face and
        // orientation, the order BookmarkData reads.
        assertTrue(pref.getString("StoreShelfBooks", "")!!.endsWith("~~9504~1~1~0~0~2~0~false"))
        // "Ancient Bengal" and "Medieval Bengal" both list it; "Your Library" shows it once
        assertEquals(listOf("A Short History of Bengal", "The Pala Empire"), rows(home, 0, R.id.fragment_book_title_txt))
        // The reader starts only after OK on the finished dialog, at book 9504, section 1, chapter
        // 1.
        dialogTitled(app.getString(R.string.download_finished))!!.click(R.id.okDialogBtn)
        val open = shadowOf(preview).nextStartedActivity
        assertEquals(listOf(9504, 1, 1), listOf("BookId", "SectionId", "ChapterId").map { open.getIntExtra(it, 0) })
        val reader = openReader(open)
        assertTrue(pageTexts(reader).last().startsWith("1 of "))

        // Downloading again from the second preview must leave the library rows and shelf ids with
        // 9504 only once.
        val again = twice.findViewById<Button>(R.id.book_preview_download_btn)
        again.performClick()
        idleUntil("second download") { again.text == "COMPLETED" }
        assertEquals(listOf("A Short History of Bengal", "The Pala Empire"), rows(home, 0, R.id.fragment_book_title_txt))
        assertEquals(1, app.getShelfBookIds().count { it == 9504 })
    }

    @Test
    fun aFailedBookDownloadSaysSoAndRecordsNothing() {
        val home = startHome()
        tabList(home, 2).performItemClick(null, 0, 0)
        val preview = Robolectric.buildActivity(BookPreviewActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        preview.findViewById<Button>(R.id.book_preview_download_btn).performClick()
        idleUntil("failure") { dialogTitled(app.getString(R.string.download_failed)) != null }
        // After the failure the shelf holds only the bundled entry, and no 9505 folder is left
        // behind.
        assertEquals("9503~1~1~0~0~2~0~false", pref.getString("StoreShelfBooks", ""))
        assertFalse(File(app.filesDir, "9505").exists())
        val toolbar = preview.findViewById<Toolbar>(R.id.book_preview_toolbar)
        // A tap on the toolbar itself does not close the preview; only its navigation button does.
        toolbar.performClick()
        assertFalse(preview.isFinishing)
        tapBackArrow(toolbar)
        assertTrue(preview.isFinishing)
    }

    @Test
    fun theReaderDownloadsMissingBackgroundsFontsAndThemes() {
        val controller = readerController(place(1, 1, 0))
        val reader = controller.get()
        val root = reader.findViewById<View>(R.id.pageRootLayout)
        // Choosing mode 3 fetches bg_dark_grey.png; the root background becomes a BitmapDrawable
        // once it loads.
        chooseBackground(reader, 3)
        idleUntil("dark grey") { root.background is BitmapDrawable }
        assertTrue(File(app.filesDir, "bg_dark_grey.png").exists())

        whileServerDown {
            chooseBackground(reader, 4)
            idleUntil("failure") { dialogTitled(app.getString(R.string.download_failed)) != null }
        }
        // After the failed mode 4 download the page stays on a white ColorDrawable, and pausing
        // saves background 0 rather than the failed choice.
        assertEquals(Color.WHITE, (root.background as ColorDrawable).color)
        controller.pause()
        assertEquals(0, pref.getInt("LastReadBackground", -1))

        // Each menu entry downloads a set; one known file from each set is awaited.
        reader.findViewById<View>(R.id.navMenuDownloadFonts).performClick()
        idleUntil("fonts") { File(app.filesDir, "DejaVuSerif.ttf").exists() }
        reader.findViewById<View>(R.id.navMenuDownloadThemes).performClick()
        idleUntil("themes") { File(app.filesDir, "bg_green.png").exists() }
    }

    @Test
    fun courseImagesAreDownloadedOnceStorageIsGranted() {
        // With storage already granted, OK on the course images dialog starts the download without
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        startHome()
        dialogTitled("Course Content Images")!!.click(R.id.okDialogBtn)
        idleUntil("images") { app.getImageContentPath() != null }
        assertTrue(File(app.getImageContentPath(), "pala_map.png").exists())
        assertTrue(pref.getBoolean("IS_IMAGES_DOWNLOADED", false))
    }

    @Test
    fun courseImagesAskForStorageAndSaySoWhenRefused() {
        val home = startHome()
        dialogTitled("Course Content Images")!!.click(R.id.okDialogBtn)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).lastRequestedPermission.requestedPermissions[0])
        // The denial is delivered by calling onRequestPermissionsResult directly; the explaining
        // dialog must show and no image path be set.
        home.onRequestPermissionsResult(2, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNotNull(dialogTitled("Course Images Download!"))
        assertNull(app.getImageContentPath())
    }

    @Test
    fun moreAppsAndThePromotionsScreenListTheServedApps() {
        // Makes the market link resolve to an activity, so a click on that app can start a view
        // intent.
        installStoreApp("market://details?id=com.example.apps.ludo")
        // the user leaves the home screen before the list arrives
        System.setProperty("stubs.server.slow", "true")
        // With each answer delayed a second, this home screen is destroyed before the list
        // arrives; the next three seconds let the late answer reach the destroyed activity.
        Robolectric.buildActivity(LaunchActivity::class.java).setup().pause().stop().destroy()
        System.clearProperty("stubs.server.slow")
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val home = startHome()
        val tab = tabList(home, 4)
        // The promotions tab fills with 5 rows; row 1 shows a rating and opens the registered
        // market link.
        idleUntil("promotions") { tab.adapter?.count == 5 }
        assertEquals("Games", rowText(tab, 0, R.id.promoTitle))
        assertEquals(View.VISIBLE, tab.adapter.getView(1, null, tab).findViewById<View>(R.id.fragment_promo_app_rating).visibility)
        tab.performItemClick(null, 1, 1)
        assertEquals("market://details?id=com.example.apps.ludo", shadowOf(home).nextStartedActivity.dataString)

        // the user steps away while it loads, then comes back
        val controller = Robolectric.buildActivity(PromotionalActivity::class.java).setup().pause()
        val promo = controller.get()
        val list = promo.findViewById<ListView>(R.id.list_promotional)
        idleUntil("promotions screen") { list.adapter?.count == 5 }
        controller.resume()
        assertEquals("Books", rowText(list, 3, R.id.promoTitle))
        list.performItemClick(null, 1, 1)
        assertEquals("market://details?id=com.example.apps.ludo", shadowOf(promo).nextStartedActivity.dataString)
    }

    @Test
    fun withoutTheServerTheAppsListsSayWhy() {
        // With no active network the More Apps tab shows its check-connection text.
        setOffline()
        val home = startHome()
        assertEquals(View.VISIBLE, tabView(home, 4).findViewById<View>(R.id.fragment_category_check_connection_txt).visibility)
        // The promotions screen gets 503, reports an internet issue, and OK closes it.
        whileServerDown {
            val promo = Robolectric.buildActivity(PromotionalActivity::class.java).setup().get()
            idleUntil("internet issue") { dialogTitled("Internet Issue") != null }
            dialogTitled("Internet Issue")!!.click(R.id.okDialogBtn)
            assertTrue(promo.isFinishing)
        }
    }
}

/**
 * Opens the reader's tools menu, idles so the settings dialog is shown, then picks the given
 * spinner position in it.
 */
fun chooseBackground(reader: BookReaderActivity, mode: Int) {
    reader.findViewById<View>(R.id.readerMenuTools).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    select(latestDialog as ReadSettingsDialog, R.id.spinnerMode, mode)
}
