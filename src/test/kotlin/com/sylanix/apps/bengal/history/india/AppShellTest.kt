/*
 * Robolectric tests for what surrounds the reader: when the rating prompt appears, where the home
 * menu, drawer and help links go, which evening promotion is posted and when the notification
 * receivers switch themselves off, how push extras and the HTML screen are routed, and how ads
 * give way to a purchase. The tests share the app object, its preferences and the JVM default time
 * zone; nowAtHour and openedDaysAgo set the clock and the last-opened date before a receiver runs,
 * and restore undoes the global state after each test.
 */
package com.sylanix.apps.bengal.history.india

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdView
import com.sylanix.apps.bengal.history.india.dialog.ExitDialog
import com.sylanix.apps.bengal.history.india.dialog.HelpUsDialog
import com.sylanix.apps.bengal.history.india.dialog.RateNowDialog
import com.sylanix.apps.bengal.history.india.notif.BootReceiver
import com.sylanix.apps.bengal.history.india.notif.NotificationReceiver
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * Read when the class is built, before any test moves the default, so restore can put the real
     * zone back; the default is process-wide and would leak into later tests.
     */
    private val timeZone = TimeZone.getDefault()
    private val storePage = "https://play.google.com/store/apps/details?id="

    @After
    fun restore() {
        TimeZone.setDefault(timeZone)
        // A purchase recorded by one test would otherwise keep ads removed in the next.
        BillingClient.clearPurchases()
    }

    /**
     * The shown-dialog list keeps every dialog of the test across all startHome calls, so the
     * counts below are running totals, not per-start counts.
     */
    private fun rateDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<RateNowDialog>()

    /**
     * The first start shows nothing and the second prompts; Rate Now opens the store page and sets
     * the rated flag, and three more starts leave the total at one.
     */
    @Test
    fun theRatingPromptShowsOnTheSecondStartAndNotAgainOnceRated() {
        startHome()
        assertTrue(rateDialogs().isEmpty())
        val home = startHome()
        rateDialogs().single().click(R.id.rateNowBtn)
        assertEquals(storePage + app.packageName, shadowOf(home).nextStartedActivity.dataString)
        assertTrue(pref.getBoolean("PrefRateUsHasUserRated", false))
        repeat(3) { startHome() }
        assertEquals(1, rateDialogs().size)
    }

    /**
     * Later resets the open counter to 0, so the third start adds no prompt and the fourth does;
     * Never sets the denied flag, after which three starts keep the total at two.
     */
    @Test
    fun laterAsksAgainTwoStartsOnAndNeverDeclines() {
        startHome()
        startHome()
        rateDialogs().single().click(R.id.rateLaterBtn)
        assertEquals(0, pref.getInt("AppTotalTimesOpened", -1))
        startHome()
        assertEquals(1, rateDialogs().size)
        startHome()
        rateDialogs().last().click(R.id.rateNeverBtn)
        assertTrue(pref.getBoolean("PrefRateUsHasUserDenied", false))
        repeat(3) { startHome() }
        assertEquals(2, rateDialogs().size)
    }

    @Test
    fun theStoreMenuOpensTheLinks() {
        val home = startHome()
        // nextStartedActivity takes the intent off the queue, so each call returns only what that
        // click started.
        val opened = { item: Int ->
            shadowOf(home).clickMenuItem(item)
            shadowOf(home).nextStartedActivity
        }
        assertEquals(storePage + app.packageName, opened(R.id.action_rate_app).dataString)
        val mail = opened(R.id.action_mail)
        assertEquals("support@mail.example", mail.data!!.schemeSpecificPart)
        assertEquals("Reg: Bengal History - Suggestions", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://play.google.com/store/apps/developer?id=Sylanix", opened(R.id.action_more_apps).dataString)
        assertEquals("https://www.facebook.com/examplepage", opened(R.id.action_facebook).dataString)
        // Once the Facebook app's package is installed, the same entry switches to its in-app link
        // scheme wrapping the page address.
        installFacebook()
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/examplepage", opened(R.id.action_facebook).dataString)

        shadowOf(home).clickMenuItem(R.id.action_help)
        (latestDialog as HelpUsDialog).click(R.id.helpMailBtn)
        assertEquals("support@mail.example", shadowOf(home).nextStartedActivity.data!!.schemeSpecificPart)
    }

    /**
     * The drawer entries mirror the home menu, though mail goes to a different address; the home
     * entry starts LaunchActivity.
     */
    @Test
    fun theReaderDrawerOpensTheLinks() {
        val reader = openReader(place(1, 1, 0))
        val opened = { id: Int ->
            reader.findViewById<View>(id).performClick()
            shadowOf(reader).nextStartedActivity
        }
        assertEquals(storePage + app.packageName, opened(R.id.navMenuRating).dataString)
        assertEquals("feedback@mail.example", opened(R.id.navMenuMail).data!!.schemeSpecificPart)
        assertEquals("https://play.google.com/store/apps/developer?id=Sylanix", opened(R.id.navMenuMoreApps).dataString)
        installFacebook()
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/examplepage", opened(R.id.navMenuFacebook).dataString)
        reader.findViewById<View>(R.id.navMenuHelp).performClick()
        (latestDialog as HelpUsDialog).click(R.id.helpMoreAppsBtn)
        assertEquals("https://play.google.com/store/apps/developer?id=Sylanix", shadowOf(reader).nextStartedActivity.dataString)
        val home = opened(R.id.navMenuHome)
        assertEquals(LaunchActivity::class.java.name, home.component!!.className)
    }

    /**
     * At local hour 18, one day after the last open posts one promotion and two days a different
     * one, each linking to that app's store page.
     */
    @Test
    fun anEveningTickOnDayOneOrTwoPostsThatDaysPromotion() {
        nowAtHour(18)
        for ((day, title, app) in listOf(Triple(1, "Ludo Classic", "com.sylanix.apps.ludoorg"), Triple(2, "Solitaire Classic", "com.sylanix.apps.kcg.solitaire"))) {
            openedDaysAgo(day)
            // Cleared each pass so single() sees only this tick's notification.
            notifications().cancelAll()
            // Fully qualified because the destructured app string shadows the top-level app
            // context inside the loop.
            NotificationReceiver().onReceive(com.sylanix.apps.bengal.history.india.app, Intent())
            val notification = shadowOf(notifications()).allNotifications.single()
            assertEquals(title, shadowOf(notification).contentTitle)
            assertEquals(storePage + app, shadowOf(notification.contentIntent).savedIntent.dataString)
        }
    }

    /**
     * Day 0 at hour 18 and day 1 at hour 11 both post nothing; a tick three days after the last
     * open disables both receivers instead.
     */
    @Test
    fun dayZeroOrAnotherHourPostsNothingAndAfterDayTwoTheReceiversStop() {
        nowAtHour(18)
        openedDaysAgo(0)
        NotificationReceiver().onReceive(app, Intent())
        nowAtHour(11)
        openedDaysAgo(1)
        NotificationReceiver().onReceive(app, Intent())
        assertTrue(shadowOf(notifications()).allNotifications.isEmpty())
        openedDaysAgo(3)
        NotificationReceiver().onReceive(app, Intent())
        assertReceiversDisabled()
    }

    /**
     * A boot two days after the last open schedules a single alarm repeating hourly; at three days
     * the boot receiver disables both receivers instead.
     */
    @Test
    fun afterABootTheAlarmIsSetAgainWithinTwoDaysElseTheReceiversStop() {
        openedDaysAgo(2)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.single().interval)
        openedDaysAgo(3)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertReceiversDisabled()
    }

    /**
     * Push extras pick the screen: app_id with a title shows an offer dialog whose OK opens the
     * trimmed package's store page, app_id alone opens PromotionalActivity, html_link is passed on
     * as notif_url, a book id alone opens the reader, and a book id with section and chapter opens
     * the preview with those ids as ints and that book loaded.
     */
    @Test
    fun pushEntriesOpenThePromotedAppThePromotionsAPageOrABook() {
        val promoted = startHome(Intent().putExtra("app_id", " com.example.apps.quiz ").putExtra("app_title", "Quiz")
            .putExtra("app_description", "Test yourself").putExtra("app_image_url", "https://promo-cdn.example/promo/ludo.png"))
        dialogTitled("Quiz")!!.click(R.id.okDialogBtn)
        assertEquals(storePage + "com.example.apps.quiz", shadowOf(promoted).nextStartedActivity.dataString)

        val opened = { intent: Intent -> shadowOf(startHome(intent)).nextStartedActivity }
        assertEquals(PromotionalActivity::class.java.name, opened(Intent().putExtra("app_id", "com.example.apps.quiz")).component!!.className)
        assertEquals("https://blobs.example/news.html", opened(Intent().putExtra("html_link", "https://blobs.example/news.html")).getStringExtra("notif_url"))
        val shelfBook = opened(Intent().putExtra("book_promo_id", "9503"))
        // The id is made a string so both values fit one list; it also shows the string extra
        // arrived as an int.
        assertEquals(listOf(BookReaderActivity::class.java.name, "9503"), listOf(shelfBook.component!!.className, "" + shelfBook.getIntExtra("BookId", 0)))
        val preview = opened(Intent().putExtra("book_promo_id", "9504").putExtra("book_promo_section_id", "2").putExtra("book_promo_chapter_id", "3"))
        assertEquals(BookPreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(listOf(2, 3), listOf(preview.getIntExtra("SectionId", 0), preview.getIntExtra("ChapterId", 0)))
        assertTrue(preview.getBooleanExtra("IS_BOOK_PROMO", false))
        assertEquals(9504, app.bookData!!.id)
    }

    /**
     * An asset name is loaded under the android_asset file URL, url and notif_url are loaded as
     * given, and with no extra a Sorry dialog appears whose OK finishes the screen.
     */
    @Test
    fun theHtmlScreenLoadsItsSourceOrSaysThereIsNone() {
        val loaded = { intent: Intent ->
            val html = Robolectric.buildActivity(HTMLActivity::class.java, intent).setup().get()
            shadowOf(html.findViewById<WebView>(R.id.web_view_html)).lastLoadedUrl
        }
        assertEquals("file:///android_asset/about.html", loaded(Intent().putExtra("HTML_ASSETS", "about.html")))
        assertEquals("https://blobs.example/a.html", loaded(Intent().putExtra("url", "https://blobs.example/a.html").putExtra("img_url", "https://blobs.example/a.png")))
        assertEquals("https://blobs.example/n.html", loaded(Intent().putExtra("notif_url", "https://blobs.example/n.html")))
        val empty = Robolectric.buildActivity(HTMLActivity::class.java).setup().get()
        val sorry = dialogTitled("Sorry")!!
        assertEquals("Data is not available now", sorry.text(R.id.descDialogTxt))
        sorry.click(R.id.okDialogBtn)
        assertTrue(empty.isFinishing)
    }

    /**
     * The intent the drawer entry starts is fed back into startHome, where it raises the course
     * images dialog.
     */
    @Test
    fun theReaderDrawersCourseImagesEntryOpensTheStoreAskingToDownload() {
        pref.edit().putBoolean("IS_IMAGES_DOWNLOADED", true).commit()
        val reader = openReader(place(1, 1, 0))
        reader.findViewById<View>(R.id.navDownloadCourseImages).performClick()
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, intent.component!!.className)
        startHome(intent)
        assertNotNull(dialogTitled("Course Content Images"))
    }

    /**
     * Without a purchase the home banner holds an AdView and back opens an exit dialog carrying
     * one; its OK finishes the activity.
     */
    @Test
    fun withAdsTheBannerShowsAndBackAsksToExitOverAnAd() {
        val home = startHome()
        assertTrue(home.findViewById<LinearLayout>(R.id.book_launch_ad_banner).getChildAt(0) is AdView)
        assertFalse(pref.getBoolean("ADS_REMOVED", false))
        home.onBackPressed()
        val exit = latestDialog as ExitDialog
        assertTrue(exit.findViewById<FrameLayout>(R.id.exitAdContainer).getChildAt(0) is AdView)
        exit.click(R.id.okDialogBtn)
        assertTrue(home.isFinishing)
    }

    /**
     * A recorded purchase sets ADS_REMOVED and hides the banner. The flag outlives the purchase:
     * after clearing it, a new start adds no ad and back finishes at once with no exit dialog.
     */
    @Test
    fun aRecordedPurchaseRemovesTheAdsForGood() {
        BillingClient.recordPurchase(app.getString(R.string.iapp_id))
        val home = startHome()
        assertTrue(pref.getBoolean("ADS_REMOVED", false))
        assertEquals(View.GONE, home.findViewById<View>(R.id.book_launch_ad_banner).visibility)
        BillingClient.clearPurchases()
        val later = startHome()
        assertEquals(0, later.findViewById<LinearLayout>(R.id.book_launch_ad_banner).childCount)
        later.onBackPressed()
        assertTrue(later.isFinishing)
    }

    private fun notifications() = app.getSystemService(NotificationManager::class.java)

    private fun installFacebook() {
        // A package record with an enabled ApplicationInfo lets the package manager report the app
        // as installed.
        val info = PackageInfo()
        info.packageName = "com.facebook.katana"
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = info.packageName
        info.applicationInfo!!.enabled = true
        shadowOf(app.packageManager).installPackage(info)
    }

    /**
     * Moves the default zone so the local hour reads hour: at UTC 10, hour 18 gives (18 - 10 + 24)
     * % 24 = 8, so GMT+8; at UTC 20, hour 11 gives 15, and 20 + 15 = 35 wraps to 11. The +24 keeps
     * the offset non-negative.
     */
    private fun nowAtHour(hour: Int) {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (hour - utcHour + 24) % 24))
    }

    private fun openedDaysAgo(days: Int) {
        // The extra minute puts the stamp just past the day boundary, so the elapsed whole days
        // equal days: days = 2 gives now - 172,800,000 - 60,000 ms.
        pref.edit().putLong("AppLastOpenedDate", System.currentTimeMillis() - days * 86_400_000L - 60_000L).commit()
    }

    private fun assertReceiversDisabled() {
        for (receiver in listOf(BootReceiver::class.java, NotificationReceiver::class.java)) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(ComponentName(app, receiver)))
        }
    }
}
