/*
 * Robolectric tests of the reader: the first-run tour, turning pages across chapter and book ends,
 * the chapter drawer, reading settings, bookmarking and resuming. The top-level helpers are shared
 * with the other test files: place builds the opening intent, readerController waits for the first
 * page, pageTexts reads back what the current PaperView draws, and touch feeds a down and an up
 * event to the page animator before idling the main looper. Checks go by the drawn strings, whose
 * last entry is the page's n of total footer.
 */
package com.sylanix.apps.bengal.history.india

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.sylanix.apps.bengal.history.india.dialog.ReadSettingsDialog
import com.sylanix.apps.bengal.history.india.dialog.TourDialog
import com.sylanix.apps.bengal.history.india.view.PaperView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookReaderActivityTest {

    /**
     * Tapping the first shelf book opens the reader behind an eight-step tour; seven taps reach
     * the last step, whose button reads FINISH, and the eighth closes it. The first page follows
     * one interstitial, and reopening with no extras skips the tour and lands in the same chapter.
     */
    @Test
    fun openingTheShelfBookShowsTheTourThenTheFirstPageAfterTheAd() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The shelf adapter arrives after setup, so the test polls for it.
        idleUntil("shelf list") { launch.findViewById<ListView>(R.id.fragment_category_store_list)?.adapter != null }
        launch.findViewById<ListView>(R.id.fragment_category_store_list).performItemClick(null, 0, 0)
        // Taken before the reader starts so the later check counts only this opening's ad.
        val adsBefore = InterstitialAd.shownAds
        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        val tour = latestDialog as TourDialog
        repeat(7) { tour.click(R.id.paginationBtn) }
        assertEquals("8 of 8", tour.text(R.id.paginationTextView))
        assertEquals("FINISH", tour.findViewById<Button>(R.id.paginationBtn).text)
        tour.click(R.id.paginationBtn)
        assertFalse(tour.isShowing)
        waitForPage(reader)
        assertEquals(adsBefore + 1, InterstitialAd.shownAds)
        val texts = pageTexts(reader)
        // The second drawn string is the chapter title.
        assertEquals("The Land of the Delta", texts[1].trim())
        assertTrue(texts.last(), texts.last().matches(Regex("1 of [2-9]\\d*")))

        val again = openReader(Intent())
        assertFalse(latestDialog is TourDialog && latestDialog!!.isShowing)
        assertTrue(shows(again, "The Land of the Delta"))
    }

    /**
     * A leftward swipe and a slightly leftward tap on the right side each go forward. From page 3,
     * total - 3 swipes reach the last page and one more enters section 2 at page 1, expanding its
     * group; with total 5 that is pages 4, 5, then the new chapter. A rightward swipe returns to
     * the last page and expands group 0.
     */
    @Test
    fun pagingTurnsPagesAndCrossesIntoTheNextSectionAndBack() {
        val reader = openReader(place(1, 2, 0))
        val total = pageTotal(reader)
        swipe(reader, 300f, 20f)
        assertEquals("2 of $total", pageTexts(reader).last())
        tapAt(reader, 300f, 270f)
        assertEquals("3 of $total", pageTexts(reader).last())
        repeat(total - 2) { swipe(reader, 300f, 20f) }
        waitForPage(reader)
        assertTrue(shows(reader, "The Independent Sultans"))
        assertTrue(pageTexts(reader).last().startsWith("1 of "))
        val drawer = reader.findViewById<ExpandableListView>(R.id.navDrawerList)
        assertTrue(drawer.isGroupExpanded(1))

        swipe(reader, 20f, 300f)
        waitForPage(reader)
        assertEquals("$total of $total", pageTexts(reader).last())
        assertTrue(drawer.isGroupExpanded(0))
    }

    /**
     * Swiping back on the first page toasts instead of turning; a tap that does not move slides
     * the menu bar to 0 and then out to minus its height. On the last chapter, pageTotal swipes
     * from page 1 go one past the last page and toast the end.
     */
    @Test
    fun theEndsOfTheBookSaySoAndAShortTapTogglesTheMenu() {
        val reader = openReader(place(1, 1, 0))
        swipe(reader, 20f, 300f)
        assertEquals("You are at beginning of the book", ShadowToast.getTextOfLatestToast())

        val menu = reader.findViewById<LinearLayout>(R.id.readerMenuBar)
        tapAt(reader, 150f, 150f)
        assertEquals(0f, menu.translationY)
        tapAt(reader, 150f, 150f)
        assertEquals(-menu.height.toFloat(), menu.translationY)

        val last = openReader(place(2, 2, 0))
        repeat(pageTotal(last)) { swipe(last, 300f, 20f) }
        assertEquals("You are at end of the book", ShadowToast.getTextOfLatestToast())
    }

    /**
     * With the store data loaded and the book set, the drawer shows title, year and two groups,
     * with section 2 expanded and its first chapter selected. After 250 idle seconds and with the
     * next ad failing to show, tapping chapter 2 still opens it and moves the highlight.
     */
    @Test
    fun theDrawerListsTheBookAndOpensATappedChapter() {
        app.loadStoreJSON(JSONObject(app.assets.open("store-be.json").bufferedReader().readText()))
        app.setBookData(9503)
        val reader = openReader(place(2, 1, 0))
        reader.findViewById<View>(R.id.readerMenuNavDrawer).performClick()
        // the drawer slides as it is drawn, frame by frame
        val screen = Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888))
        // Forty 20 ms steps give the slide 800 ms of frames.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            reader.window.decorView.draw(screen)
        }
        assertTrue(reader.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(android.view.Gravity.LEFT))
        assertEquals("A Short History of Bengal", reader.findViewById<TextView>(R.id.navDrawerTitleTxt).text)
        assertEquals(app.bookData!!.published, reader.findViewById<TextView>(R.id.navDrawerYearTxt).text)
        val list = reader.findViewById<ExpandableListView>(R.id.navDrawerList)
        val adapter = list.expandableListAdapter
        assertEquals(2, adapter.groupCount)
        assertTrue(list.isGroupExpanded(1))
        assertTrue(adapter.getChildView(1, 0, false, null, list).isSelected)
        assertFalse(adapter.getChildView(1, 1, false, null, list).isSelected)

        // the ad timer runs out, and the next ad fails to show
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(250))
        InterstitialAd.failToShow = true
        // performItemClick takes a position in the flattened list of groups and expanded children,
        // so the packed child position is converted first.
        val position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1))
        list.performItemClick(null, position, 1)
        waitForPage(reader)
        // The flag is shared across tests, so it is reset once the page is shown.
        InterstitialAd.failToShow = false
        assertTrue(shows(reader, "From Mughal Province to Company Rule"))
        assertTrue(adapter.getChildView(1, 1, false, null, list).isSelected)
    }

    /**
     * Font size 4 yields more pages than medium, a new face restarts at page 1, mode 1 paints
     * black and mode 5 a bitmap, brightness 51 becomes 51 / 255 = 0.2, and rotate requests
     * landscape. The turn keeps the same activity and page, and reset, saved on pause, restores
     * size 2, face 0, background 1 and the orientation flag.
     */
    @Test
    fun readingToolsChangeSizeFaceBackgroundBrightnessAndOrientationAndResetRestoresThem() {
        val controller = readerController(place(1, 1, 0))
        val reader = controller.get()
        val pagesAtMedium = pageTotal(reader)
        reader.findViewById<View>(R.id.readerMenuTools).performClick()
        val tools = latestDialog as ReadSettingsDialog
        waitForPage(reader)
        select(tools, R.id.spinnerFontSize, 4)
        waitForPage(reader)
        assertTrue(pageTotal(reader) > pagesAtMedium)
        select(tools, R.id.spinnerFontFace, 1)
        waitForPage(reader)
        assertTrue(pageTexts(reader).last().startsWith("1 of "))
        select(tools, R.id.spinnerMode, 1)
        assertEquals(Color.BLACK, (reader.findViewById<View>(R.id.pageRootLayout).background as ColorDrawable).color)
        val png = File(app.filesDir, "bg_green.png")
        // Written into the files dir before mode 5 is chosen, whose background is then checked to
        // be a bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        select(tools, R.id.spinnerMode, 5)
        assertTrue(reader.findViewById<View>(R.id.pageRootLayout).background is BitmapDrawable)

        val seekBar = tools.findViewById<SeekBar>(R.id.seekbarBrightness)
        // The listener is driven as a user drag would be: progress, then stop tracking.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 51, true)
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(0.2f, reader.window.attributes.screenBrightness, 0.001f)

        reader.findViewById<View>(R.id.readerMenuRotate).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.requestedOrientation)
        waitForPage(reader)
        val pageBeforeTurn = pageTexts(reader).last()
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // The same instance means the change did not recreate the activity.
        assertSame(reader, controller.get())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.requestedOrientation)
        assertEquals(pageBeforeTurn, pageTexts(reader).last())

        reader.findViewById<View>(R.id.navMenuReset).performClick()
        dialogTitled("Reset Page Settings")!!.click(R.id.okDialogBtn)
        waitForPage(reader)
        controller.pause()
        assertEquals(listOf(2, 0, 1), listOf("LastReadFontSize", "LastReadFontFace", "LastReadBackground").map { pref.getInt(it, -1) })
        assertTrue(pref.getBoolean("LastReadOrientation", false))
    }

    /**
     * The bookmark is a tilde-joined record of book id, section id and title, chapter id and
     * title, and page, then five more fields, the last holding the page's text.
     */
    @Test
    fun theBookmarkIconStoresThePage() {
        val reader = openReader(place(1, 2, 1))
        reader.findViewById<View>(R.id.readerMenuBookmark).performClick()
        assertNotNull(dialogTitled("Bookmarks"))
        val fields = pref.getString("PrefBookmarks", "")!!.split("~")
        assertEquals(listOf("9503", "1", "Ancient and Early Medieval Bengal", "2", "Kingdoms of Gauda and Vanga", "1"), fields.subList(0, 6))
        assertEquals(11, fields.size)
        assertTrue(fields[10].contains("with some caution. After the death of Shashanka"))
        assertTrue(pageTexts(reader).any { it.isNotBlank() && fields[10].startsWith(it.trim()) })
    }

    /**
     * After one swipe from page 0, pause and stop save the shelf record: book, section 2, chapter
     * 1, page 1, background 2, size 3, face 0, false. Reopening with no extras shows page 2 with
     * section 2's first chapter selected, and Last Read carries the same values.
     */
    @Test
    fun leavingAndOpeningAgainReturnsToTheSamePlace() {
        val controller = readerController(place(2, 1, 0, background = 2, fontSize = 3))
        swipe(controller.get(), 300f, 20f)
        controller.pause().stop()
        assertEquals("9503~2~1~1~2~3~0~false", pref.getString("StoreShelfBooks", ""))

        val again = openReader(Intent())
        assertTrue(pageTexts(again).last().startsWith("2 of "))
        val drawer = again.findViewById<ExpandableListView>(R.id.navDrawerList)
        assertTrue(drawer.expandableListAdapter.getChildView(1, 0, false, null, drawer).isSelected)
        again.findViewById<View>(R.id.navMenuLastRead).performClick()
        val intent = shadowOf(again).nextStartedActivity
        assertEquals(listOf(2, 1, 1, 2, 3), listOf("SectionId", "ChapterId", "PageId", "BackgroundId", "FontSize").map { intent.getIntExtra(it, -1) })
    }
}

/**
 * Font face is always 0; background 1 and size 2 are the defaults.
 */
fun place(section: Int, chapter: Int, page: Int, background: Int = 1, fontSize: Int = 2): Intent = Intent()
    .putExtra("BookId", 9503).putExtra("SectionId", section).putExtra("ChapterId", chapter).putExtra("PageId", page)
    .putExtra("BackgroundId", background).putExtra("FontSize", fontSize).putExtra("FontFace", 0)

/** A reader opened after the tour has been seen, with its first page shown. */
fun readerController(intent: Intent): ActivityController<BookReaderActivity> {
    app.userHasShownGestureHelp()
    val controller = Robolectric.buildActivity(BookReaderActivity::class.java, intent).setup()
    waitForPage(controller.get())
    return controller
}

fun openReader(intent: Intent): BookReaderActivity = readerController(intent).get()

fun waitForPage(reader: BookReaderActivity) {
    // Waits until the loading layout is gone and the page draws text, then idles two more seconds
    // for work posted after that.
    idleUntil("page") { reader.findViewById<View>(R.id.loadingLayout).visibility == View.GONE && pageTexts(reader).isNotEmpty() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}

fun pageTexts(reader: BookReaderActivity): List<String> {
    val view = reader.findViewById<ViewAnimator>(R.id.pageAnimator).currentView as PaperView
    val texts = mutableListOf<String>()
    // Each side is at least 1 because createBitmap rejects zero sizes, as an unlaid view has. Only
    // drawText(String, Float, Float, Paint) is captured, in draw order.
    val canvas = object : Canvas(Bitmap.createBitmap(maxOf(1, view.width), maxOf(1, view.height), Bitmap.Config.ARGB_8888)) {
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts.add(text)
        }
    }
    view.draw(canvas)
    return texts
}

/**
 * Joins with no separator, so a phrase matches only if its pieces meet exactly across drawn
 * strings.
 */
fun shows(reader: BookReaderActivity, text: String) = pageTexts(reader).joinToString("").contains(text)

/**
 * Takes what follows the first " of ": "3 of 12" gives 12.
 */
fun pageTotal(reader: BookReaderActivity) = pageTexts(reader).last().substringAfter(" of ").toInt()

/**
 * Moving left, as 300 to 20, turns forward; moving right turns back.
 */
fun swipe(reader: BookReaderActivity, fromX: Float, toX: Float) = touch(reader, fromX, toX)

/** A touch that moves a little: it turns the page by the half of the screen where it began. */
fun tapAt(reader: BookReaderActivity, x: Float, toX: Float) = touch(reader, x, toX)

private fun touch(reader: BookReaderActivity, fromX: Float, toX: Float) {
    val animator = reader.findViewById<ViewAnimator>(R.id.pageAnimator)
    val time = SystemClock.uptimeMillis()
    // Down and up 50 ms apart with no move events; the two-second idle lets the turn finish before
    // the next check.
    animator.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200f, 0))
    animator.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, 200f, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}

fun select(dialog: ReadSettingsDialog, spinnerId: Int, position: Int) {
    val spinner = dialog.findViewById<Spinner>(spinnerId)
    // Calls the listener directly, then idles so work it posts runs.
    spinner.onItemSelectedListener!!.onItemSelected(spinner, null, position, position.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}
