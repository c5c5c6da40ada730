/*
 * Runs a full-screen paged book reader. It takes the reading position and settings from intent
 * extras or shared preferences, parses the current chapter into pages with BookParser and draws
 * them through one RenderingEngine onto two PaperViews that take turns inside a ViewAnimator.
 * Swipes and taps on the animator turn pages, cross chapter and section boundaries (keeping the
 * nav drawer in step), or toggle the top menu bar. Position and settings are written back to
 * preferences on start, pause and back. Unless ads are removed, an interstitial is shown once both
 * it and the first chapter are ready, and again only after a 250-second timer re-arms it.
 */
package com.sylanix.apps.bengal.history.india

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.bengal.history.india.data.BookMeta
import com.sylanix.apps.bengal.history.india.dialog.CustomDialog
import com.sylanix.apps.bengal.history.india.dialog.HelpUsDialog
import com.sylanix.apps.bengal.history.india.dialog.ProgressBarDialog
import com.sylanix.apps.bengal.history.india.dialog.ReadSettingsDialog
import com.sylanix.apps.bengal.history.india.dialog.SearchDialog
import com.sylanix.apps.bengal.history.india.dialog.TourDialog
import com.sylanix.apps.bengal.history.india.reader.data.ChapterVO
import com.sylanix.apps.bengal.history.india.reader.utils.BookParser
import com.sylanix.apps.bengal.history.india.reader.utils.RenderingEngine
import com.sylanix.apps.bengal.history.india.util.ZipFileDownloader
import com.sylanix.apps.bengal.history.india.view.NavMenuAdapter
import com.sylanix.apps.bengal.history.india.view.PaperView
import java.io.File
import java.io.FileInputStream
import kotlin.math.abs

/**
 * Position is held as a 1-based sectionId and chapterId plus a 0-based pageId into the loaded
 * chapter's pages. Most transitions change these fields first and then call initializeChapter,
 * which reparses the chapter and redisplays it.
 */
class BookReaderActivity : AppCompatActivity() {
    /**
     * Set true by initializeChapter once a chapter has parsed. Together with adLoadingInProgress
     * it gates handleFirstTimeLoading, so the first ad-or-page decision waits for both the chapter
     * and the ad request.
     */
    private var pageLoaded = false
    /**
     * Set true by prepareAds. It is cleared by either ad-load callback, or by a failed show.
     */
    private var adLoadingInProgress = false
    private lateinit var app: ReaderApplication
    /**
     * Comes from the intent or from preferences in onCreate. The value 9503 makes
     * initializeChapter read bundled asset files, and 8001 swaps the download items in
     * prepareMenus.
     */
    var bookId = 0
    /**
     * 1-based index into the current section's chapters; the nav drawer child position plus one.
     */
    private var chapterId = 1
    private lateinit var paint: Paint
    /**
     * 0-based index into chapter.pages. setPage shows it to PaperView as pageId + 1.
     */
    private var pageId = 0
    /**
     * Swipe distances in pixels, both derived from screenWidth in setDisplayMetrics. A move longer
     * than scrollThreshold turns a page; one shorter than touchThreshold counts as a tap.
     */
    private var scrollThreshold = 0f
    private var touchThreshold = 0f
    /**
     * Layout size for the current orientation. setDisplayMetrics fills it from the actual sizes
     * measured once in onCreate, swapping the two in landscape.
     */
    private var screenWidth = 0f
    private var screenHeight = 0f
    private var chapter: ChapterVO? = null
    private var bookMeta: BookMeta? = null
    private lateinit var engine: RenderingEngine
    private var physicalFontSize = 0f
    private var lineSpacing = 0f
    private var titleFontSize = 0f
    private var headerFontSize = 0f
    private var pageHeadingFontSize = 0f
    private var actualScreenWidth = 0
    private var actualScreenHeight = 0
    private var isMenuShown = false
    /**
     * Index from 0 to 4 mapped to a font size string in setFontMetrics; any other value falls back
     * to medium.
     */
    private var currentFontSize = 0
    /**
     * 0 selects the default typeface; n > 0 selects entry n - 1 of the font_names array.
     */
    private var currentFontFace = 0
    /**
     * Theme index from 0 to 6, matched case by case in setReaderMode.
     */
    private var currentBackground = 0
    /**
     * Asks the next displayPageContent to open the chapter on its last page instead of page 0.
     * leftClicked sets it when stepping back into a previous chapter.
     */
    private var isSetCurrentPageToLastPage = false
    /**
     * True only for the first chapter display after onCreate, so that load keeps the pageId given
     * by the intent or preferences instead of resetting it.
     */
    private var isPageInitiatedFromIntent = false
    private var navMenuAdapter: NavMenuAdapter? = null
    /**
     * X position of the last ACTION_DOWN. handleTouchEvent uses it both for the swipe distance and
     * to decide which half of the page was tapped.
     */
    private var mDownX = 1f
    private var currentOrientation = false
    private var sectionId = 1
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Nav drawer group that is currently expanded, or -1 before any group has been expanded.
     */
    private var lastExpandedPosition = -1
    private var settingDialog: ReadSettingsDialog? = null
    /**
     * 0 means the system brightness has not been read yet; displayReadingToolsUI reads it on first
     * use.
     */
    private var brightnessProgress = 0
    private var interstitialAd: InterstitialAd? = null
    private var adTimerHandler: Handler? = null
    private var adTimerRunnable: Runnable? = null
    /**
     * True when the next chapter load may show an interstitial. showAd clears it, and the timer
     * runnable, through prepareAds, sets it again 250 seconds later.
     */
    private var adTimerOver = true
    /**
     * Set by displayPageContent. Before it is set, chapter loads and ad callbacks go through
     * handleFirstTimeLoading instead of the timer rule.
     */
    private var firstPageLoaded = false
    /**
     * True while the loading layout covers the pages; onBackPressed ignores the back key during
     * this time.
     */
    private var isLoadingLayout = false
    private lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_book_reader)
        this.app = this.application as ReaderApplication
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        this.paint = Paint()
        this.paint.isAntiAlias = true

        // Every intent extra below falls back to the matching LastRead* preference, so a plain
        // launch resumes the last saved book, position and settings.
        val pref = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)

        hideSystemNavigationBar(this)
        // Screen size is measured once here, with the notch height taken off the height. Later
        // orientation changes derive screenWidth and screenHeight from these two stored values.
        this.actualScreenHeight = this.getWidthHeight().second - this.getNotchDisplayHeight()
        this.actualScreenWidth = this.getWidthHeight().first
        this.bookId = this.intent.getIntExtra(
            "BookId",
            pref.getInt("LastReadBookId", 9503)
        )
        this.sectionId = this.intent.getIntExtra(
            "SectionId",
            pref.getInt("LastReadSectionId", 1)
        )
        this.chapterId = this.intent.getIntExtra(
            "ChapterId",
            pref.getInt("LastReadChapterId", 1)
        )
        this.pageId = this.intent.getIntExtra(
            "PageId",
            pref.getInt("LastReadPageId", 0)
        )
        this.currentBackground = this.intent.getIntExtra(
            "BackgroundId",
            pref.getInt("LastReadBackground", 1)
        )
        this.currentFontSize = this.intent.getIntExtra(
            "FontSize",
            pref.getInt("LastReadFontSize", 2)
        )
        this.currentFontFace = this.intent.getIntExtra(
            "FontFace",
            pref.getInt("LastReadFontFace", 0)
        )
        this.currentOrientation = this.intent.getBooleanExtra(
            "ScreenOrientation",
            pref.getBoolean("LastReadOrientation", false)
        )
        // Saves right away, so the book opened from the intent becomes the stored last-read book
        // and is added to the shelf string.
        this.savePagePreferences()
        // Must run after the actual sizes are known; it also requests the stored orientation.
        this.setDisplayMetrics()
        this.isMenuShown = false
        this.isSetCurrentPageToLastPage = false
        // Keeps the restored pageId for the first display. displayPageContent clears this flag
        // afterwards.
        this.isPageInitiatedFromIntent = true

        val drawerToggle = ActionBarDrawerToggle(
            this, this.findViewById<DrawerLayout>(R.id.drawerLayout), R.string.app_name, R.string.app_name
        )
        this.findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(drawerToggle)
        // The listener returns true, so the animator consumes every touch. Only down and up/cancel
        // matter; ACTION_MASK strips the pointer index bits from the action.
        this.findViewById<ViewAnimator>(R.id.pageAnimator).setOnTouchListener { _, motionEvent ->
            when (motionEvent.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> this.mDownX = motionEvent.x
                // A positive value means the finger moved left, for example a down at 900 and an
                // up at 600 gives 300.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> this.handleTouchEvent(this.mDownX - motionEvent.x)
            }
            true
        }

        // The ad request starts here, in parallel with chapter parsing, and handleFirstTimeLoading
        // later joins the two.
        if (!this.app.adsRemoved) {
            this.prepareAds()
            this.adTimerHandler = Handler(Looper.getMainLooper())
            // Each time the timer fires it loads a fresh ad and re-arms adTimerOver through
            // prepareAds. If ads were removed meanwhile, it instead stops further ads and removes
            // itself.
            this.adTimerRunnable = Runnable {
                if (this.app.adsRemoved) {
                    this.adTimerOver = false
                    this.adTimerHandler?.removeCallbacks(this.adTimerRunnable!!)
                } else {
                    this.prepareAds()
                }
            }
        }

        // A returning user sees the menu, which hides again after a second, and the page loads at
        // once. A first-time user gets the tour with the menu held open, and the page loads only
        // when the tour's handler runs.
        if (this.app.hasUserShownGestureHelp()) {
            this.showMenu(0, true)
            this.initPage()
        } else {
            this.app.userHasShownGestureHelp()
            this.showMenu(0, false)
            val tourDialog = TourDialog(this)
            tourDialog.show()
            // The handler hides the menu and then starts initPage, so nothing is parsed or drawn
            // while the tour is on screen.
            tourDialog.setDialog {
                this.hideMenu(1)
                this.initPage()
            }
        }
    }

    override fun onBackPressed() {
        // Back is swallowed while a chapter is loading, so the activity cannot finish in the
        // middle of a parse or ad sequence.
        if (this.isLoadingLayout) {
            return
        }
        this.interstitialAd = null
        this.savePagePreferences()
        super.onBackPressed()
    }

    override fun onPause() {
        // Saving on every pause keeps the LastRead* preferences current for openLastReadPage and
        // for the next launch.
        this.savePagePreferences()
        super.onPause()
    }

    override fun onDestroy() {
        // Removes the pending 250-second ad timer so it cannot fire after the activity is gone.
        this.adTimerRunnable?.let { this.adTimerHandler?.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Order matters here. Font metrics and the typeface go into the paint before the engine is
     * built. prepareNavDrawer only posts its work, so on the main thread it runs after bookMeta
     * has been loaded. The chapter loads last.
     */
    private fun initPage() {
        this.setFontMetrics()
        this.setFontFace()
        this.prepareNavDrawer()
        this.bookMeta = this.app.loadBookMeta(this.bookId)
        this.initialiseEngine()
        this.initializeChapter()
    }

    private fun initialiseEngine() {
        // Text is laid out in 94% of screenWidth, the same factor initializeChapter passes to
        // BookParser; on a 1080 px width that is 1015.2 px. Both page views share this one engine.
        this.engine = RenderingEngine(
            this.paint, this.lineSpacing, this.titleFontSize, this.headerFontSize, this.physicalFontSize,
            this.pageHeadingFontSize, this.screenWidth * 0.94f, Color.BLACK, Color.GRAY,
            this.screenWidth * 0.02f, 0.0f, true
        )
        this.findViewById<PaperView>(R.id.leftPage).setEngine(this.engine)
        this.findViewById<PaperView>(R.id.rightPage).setEngine(this.engine)
        // Must come after the engine is assigned, because setLayout calls engine.setFontColor and
        // engine is lateinit.
        this.setReaderMode()
    }

    /**
     * Shows the loading layout, then posts the parse as a separate main-thread message so it runs
     * after the current one. The result decides between the page, an ad, or the first-load join.
     */
    private fun initializeChapter() {
        this.runOnUiThread {
            this.showLoadingView()
            this.pageLoaded = false
            Handler(Looper.getMainLooper()).post {
                // Book 9503 reads "sectionN.bml" through assets with no image base path. Any other
                // book reads filesDir/<bookId>/sectionN.bml, with images under the app's image
                // content path.
                val fileName = if (9503 == this.bookId) ("section" + this.sectionId + ".bml")
                else (this.filesDir.absolutePath + "/" + this.bookId + "/section" + this.sectionId + ".bml")
                val basePath = if (9503 == this.bookId) ("")
                else (this.app.getImageContentPath() + "/")

                val parser = BookParser(fileName, basePath, this.assets)
                // The page box passed to the parser is 94% of the width by 96% of the height; for
                // 1080 x 2200 that is 1015.2 x 2112.
                val loadedChapter = parser.loadChapter(
                    9503 == this.bookId, this.chapterId, this.paint, this.screenWidth * 0.94f, this.screenHeight * 0.96f,
                    this.pageHeadingFontSize, this.titleFontSize, this.headerFontSize, this.physicalFontSize, this.lineSpacing
                )
                // When no chapter comes back, the loading layout stays up and pageLoaded stays
                // false, so no ad or page follows.
                if (loadedChapter == null) {
                    return@post
                }
                this.chapter = loadedChapter
                this.pageLoaded = true
                // Ads removed: the page shows directly. After the first page: an ad shows only if
                // the timer has re-armed it. First load: handleFirstTimeLoading waits for the ad
                // request to finish.
                if (this.app.adsRemoved) {
                    this.displayPageContent()
                } else if (this.firstPageLoaded) {
                    if (this.adTimerOver) {
                        this.showAd()
                    } else {
                        this.displayPageContent()
                    }
                } else {
                    this.handleFirstTimeLoading()
                }
            }
        }
    }

    /**
     * Returns Handler.post's result, which is true when the block was queued. The block needs
     * bookMeta, which initPage assigns right after this call.
     */
    private fun prepareNavDrawer(): Boolean {
        return Handler(Looper.getMainLooper()).post {
            this.navMenuAdapter = NavMenuAdapter(this, this.bookMeta!!, this.sectionId, this.chapterId)
            this.findViewById<ExpandableListView>(R.id.navDrawerList).setAdapter(this.navMenuAdapter)
            this.findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(this.sectionId - 1)
            // Group and child positions are 0-based, so tapping the third chapter of the second
            // section gives sectionId 2 and chapterId 3. The chapter reload uses whatever pageId
            // is current, since pageId is not reset here.
            this.findViewById<ExpandableListView>(R.id.navDrawerList).setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                this.sectionId = groupPosition + 1
                this.chapterId = childPosition + 1
                this.initializeChapter()
                this.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
                this.navMenuAdapter?.setSectionId(this.sectionId)
                this.navMenuAdapter?.setChapterId(this.chapterId)
                this.navMenuAdapter?.notifyDataSetChanged()
                false
            }
            // Keeps a single group open: expanding one collapses the group that was expanded
            // before it.
            this.findViewById<ExpandableListView>(R.id.navDrawerList).setOnGroupExpandListener { groupPosition ->
                if (this.lastExpandedPosition != -1 && groupPosition != this.lastExpandedPosition) {
                    this.findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(this.lastExpandedPosition)
                }
                this.lastExpandedPosition = groupPosition
            }
            this.findViewById<ExpandableListView>(R.id.navDrawerList).addHeaderView(this.getLayoutInflater().inflate(R.layout.nav_menu_header, null))
            this.findViewById<ExpandableListView>(R.id.navDrawerList).addFooterView(this.getLayoutInflater().inflate(R.layout.nav_menu_footer, null))
            // The cover image address is built from bookMeta.id, and showImage loads it into the
            // drawer header.
            val imgUrl = "https://cdn.example/books/store/english/" + this.bookMeta!!.id + ".png"
            showImage(this, imgUrl, this.findViewById<ImageView>(R.id.navDrawerImg))
            this.findViewById<TextView>(R.id.navDrawerTitleTxt).text = this.bookMeta!!.title
            // The year line is filled only when the application holds bookData; otherwise the
            // layout's own text stays.
            val bookData = this.app.bookData
            if (bookData != null) {
                this.findViewById<TextView>(R.id.navDrawerYearTxt).text = bookData.published
            }

            this.prepareMenus()
        }
    }

    private fun prepareMenus() {
        // For book 8001 the font download item is hidden and the course image download item is
        // shown instead.
        if (8001 == this.bookId) {
            this.findViewById<TextView>(R.id.navMenuDownloadFonts).visibility = View.GONE
            this.findViewById<TextView>(R.id.navDownloadCourseImages).visibility = View.VISIBLE
        }
        this.findViewById<ImageView>(R.id.readerMenuNavDrawer).setOnClickListener {
            if (this.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) {
                this.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            } else {
                this.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
            }
        }
        this.findViewById<TextView>(R.id.navMenuHelp).setOnClickListener {
            val helpUsDialog = HelpUsDialog(this)
            helpUsDialog.show()
            helpUsDialog.setDialog(RateNowAction(this), MailNowAction(this), MoreAppsAction(this))
        }
        this.findViewById<TextView>(R.id.navMenuReset).setOnClickListener {
            this.resetSettings()
        }
        this.findViewById<TextView>(R.id.navMenuLastRead).setOnClickListener {
            this.openLastReadPage()
        }
        this.findViewById<TextView>(R.id.navMenuBookmark).setOnClickListener {
            this.startActivity(Intent(this, BookmarkActivity::class.java))
        }
        // Downloads and unpacks the font archive with an empty asset folder and the given
        // unZippedSize. No failure or success handlers are passed, so both are null.
        this.findViewById<TextView>(R.id.navMenuDownloadFonts).setOnClickListener {
            this.downloadAssets("https://cdn.example/books/aesthetics/fonts.zip", "fonts.zip", "", 143360)
        }
        this.findViewById<TextView>(R.id.navDownloadCourseImages).setOnClickListener {
            // CLEAR_TOP returns to an existing LaunchActivity in the task, and the DOWNLOAD_IMAGES
            // extra tells it to fetch the images.
            val intent = Intent(this, LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("DOWNLOAD_IMAGES", true)
            this.startActivity(intent)
        }
        this.findViewById<TextView>(R.id.navMenuDownloadThemes).setOnClickListener {
            this.downloadAssets("https://cdn.example/books/aesthetics/bg.zip", "bg.zip", "", 1730000)
        }
        this.findViewById<ImageView>(R.id.navMenuHome).setOnClickListener {
            val intent = Intent(this, LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            this.startActivity(intent)
        }
        this.findViewById<ImageView>(R.id.navMenuRating).setOnClickListener {
            this.rateNow()
        }
        this.findViewById<ImageView>(R.id.navMenuMail).setOnClickListener {
            this.mailNow()
        }
        this.findViewById<ImageView>(R.id.navMenuFacebook).setOnClickListener {
            var url = "https://www.facebook.com/examplepage"
            try {
                // If the package with this name is installed and enabled, the page opens through
                // that app's own link scheme. NameNotFoundException leaves the web address in
                // place.
                val applicationInfo = this.packageManager.getApplicationInfo("com.facebook.katana", 0)
                if (applicationInfo.enabled) {
                    url = "fb://facewebmodal/f?href=https://www.facebook.com/examplepage"
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
            this.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        }
        this.findViewById<ImageView>(R.id.navMenuMoreApps).setOnClickListener {
            this.moreApps()
        }
        // The menu bar is hidden before the search dialog opens; SearchTermListener receives the
        // search results.
        this.findViewById<ImageView>(R.id.readerMenuSearch).setOnClickListener {
            this.hideMenu(0)
            val searchDialog = SearchDialog(this)
            searchDialog.show()
            searchDialog.setDialog(SearchTermListener(this))
        }
        this.findViewById<ImageView>(R.id.readerMenuBookmark).setOnClickListener {
            this.hideMenu(0)
            this.bookmarkPage()
        }
        this.findViewById<ImageView>(R.id.readerMenuRotate).setOnClickListener {
            this.hideMenu(0)
            // This flips the flag; true means landscape.
            this.currentOrientation = !(this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            // setDisplayMetrics requests the new orientation and recomputes the thresholds;
            // setScreenOrientation then resizes, rebuilds the engine and reparses the chapter for
            // that size.
            this.setDisplayMetrics()
            this.setScreenOrientation()
        }
        this.findViewById<ImageView>(R.id.readerMenuTools).setOnClickListener {
            this.hideMenu(0)
            this.displayReadingToolsUI()
        }
    }

    private fun rateNow() {
        openPlayStore(this, this.packageName)
    }

    private fun mailNow() {
        // SENDTO with a mailto Uri limits the chooser to mail apps; the subject is "Reg: <app
        // name> - Suggestions".
        val mailIntent = Intent(
            Intent.ACTION_SENDTO,
            Uri.fromParts("mailto", "feedback@mail.example", null)
        )
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + this.resources.getString(R.string.app_name) + " - " + "Suggestions")
        mailIntent.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
        this.startActivity(mailIntent)
    }

    private fun moreApps() {
        openPlayStoreChannel(this)
    }

    /**
     * Forward to the private rate, mail and more-apps methods, for callers that hold an activity
     * reference but cannot reach private members.
     */
    companion object {
        fun prepareMenusMailNow(activity: BookReaderActivity) {
            activity.mailNow()
        }

        fun prepareMenusMoreApps(activity: BookReaderActivity) {
            activity.moreApps()
        }

        fun prepareMenusRateNow(activity: BookReaderActivity) {
            activity.rateNow()
        }
    }

    /**
     * Slides the menu bar to translationY 0 and leaves fullscreen so the status bar shows. With
     * autoHide true, hideMenu runs one second after the 250 ms slide ends.
     */
    private fun showMenu(delay: Long, autoHide: Boolean) {
        // FORCE_NOT_FULLSCREEN is added and FULLSCREEN cleared; hideMenu reverses both flags.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val animation = ObjectAnimator.ofFloat(this.findViewById<LinearLayout>(R.id.readerMenuBar), "translationY", 0f)
        animation.setStartDelay(delay)
        animation.setDuration(250)
        animation.start()
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                if (autoHide) {
                    this@BookReaderActivity.hideMenu(1000L)
                }
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })
        this.isMenuShown = true
    }

    /**
     * Slides the bar up by exactly its own height, so it ends just above the screen, and returns
     * the window to fullscreen with hidden navigation.
     */
    internal fun hideMenu(delay: Long) {
        val translateAnimation = ObjectAnimator.ofFloat(
            this.findViewById<LinearLayout>(R.id.readerMenuBar), "translationY",
            -this.findViewById<LinearLayout>(R.id.readerMenuBar).height.toFloat()
        )
        translateAnimation.setStartDelay(delay)
        translateAnimation.setDuration(250)
        translateAnimation.start()
        this.isMenuShown = false
        hideSystemNavigationBar(this)

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * Swaps the page animator for the loading layout and marks loading, which blocks back presses.
     * displayPageContent undoes this for the normal path.
     */
    private fun showLoadingView() {
        this.runOnUiThread {
            this.isLoadingLayout = true
            this.findViewById<ViewAnimator>(R.id.pageAnimator).setVisibility(View.GONE)
            this.findViewById<RelativeLayout>(R.id.loadingLayout).setVisibility(View.VISIBLE)
        }
    }

    private fun hideLoadingView() {
        this.runOnUiThread {
            this.isLoadingLayout = false
            this.findViewById<ViewAnimator>(R.id.pageAnimator).setVisibility(View.VISIBLE)
            this.findViewById<RelativeLayout>(R.id.loadingLayout).setVisibility(View.GONE)
        }
    }

    private fun getNotchDisplayHeight(): Int {
        // getIdentifier returns 0 when the platform has no such dimen, and the height then counts
        // as 0.
        val resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android")
        val notchDisplayHeight = if (resourceId > 0) (this.getResources()
            .getDimensionPixelSize(resourceId)) else 0
        // Only a status bar taller than 24dp is treated as a notch
        if (notchDisplayHeight.toFloat() > dpToPixel(this, 24.0f)) {
            return notchDisplayHeight
        }
        return 0
    }

    /**
     * In landscape, the width and height measured in onCreate are swapped. Example: 1080 x 2200
     * gives screenWidth 2200, which makes scrollThreshold 374 and touchThreshold 88.
     */
    private fun setDisplayMetrics() {
        if (this.currentOrientation) {
            this.screenHeight = this.actualScreenWidth.toFloat()
            this.screenWidth = this.actualScreenHeight.toFloat()
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        } else {
            this.screenHeight = this.actualScreenHeight.toFloat()
            this.screenWidth = this.actualScreenWidth.toFloat()
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        this.scrollThreshold = this.screenWidth * 0.17f
        this.touchThreshold = this.screenWidth * 0.04f
    }

    /**
     * Returns the full window or display size in pixels as (width, height).
     */
    private fun getWidthHeight(): Pair<Int, Int> {
        var width: Int
        var height: Int
        // API 30 and up read the current window bounds. Older versions read the real metrics of
        // the default display, or fall back to the system resources' metrics when there is no
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = this.getSystemService(WindowManager::class.java).getCurrentWindowMetrics()
            width = windowMetrics.bounds.width()
            height = windowMetrics.bounds.height()
        } else {
            val display = this.getWindowManager().defaultDisplay
            val outMetrics = if (display != null) {
                val metrics = DisplayMetrics()
                display.getRealMetrics(metrics)
                metrics
            } else Resources.getSystem().displayMetrics
            width = outMetrics.widthPixels
            height = outMetrics.heightPixels
        }
        return Pair(width, height)
    }

    /**
     * Size index 0 gives very small, 1 small, 3 large and 4 extra large; 2 and any other value
     * give medium. All derived sizes are fixed multiples of the base size.
     */
    private fun setFontMetrics() {
        var fontSize = this.resources.getString(R.string.font_size_medium)
        if (this.currentFontSize == 0) {
            fontSize = this.resources.getString(R.string.font_size_vsmall)
        } else if (this.currentFontSize == 1) {
            fontSize = this.resources.getString(R.string.font_size_small)
        } else if (this.currentFontSize == 3) {
            fontSize = this.resources.getString(R.string.font_size_large)
        } else if (this.currentFontSize == 4) {
            fontSize = this.resources.getString(R.string.font_size_xlarge)
        }
        // The size string is read as dp. A 32 px base gives 21.12 px line spacing, a 48 px title, a
        // 40 px header and a 24 px page heading.
        this.physicalFontSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, fontSize.toFloat(), this.resources.displayMetrics
        )
        this.lineSpacing = this.physicalFontSize * 0.66f
        this.titleFontSize = this.physicalFontSize * 1.5f
        this.headerFontSize = this.physicalFontSize * 1.25f
        this.pageHeadingFontSize = this.physicalFontSize * 0.75f
    }

    /**
     * Example: currentFontFace 2 loads the asset named by font_names[1]. Index 0 resets the paint
     * to the default typeface.
     */
    private fun setFontFace() {
        if (this.currentFontFace > 0) {
            this.paint.setTypeface(
                Typeface.createFromAsset(
                    this.assets, this.resources.getStringArray(R.array.font_names)[this.currentFontFace - 1]
                )
            )
        } else {
            this.paint.setTypeface(Typeface.DEFAULT)
        }
    }

    private fun refreshViews() {
        this.findViewById<PaperView>(R.id.leftPage).invalidate()
        this.findViewById<PaperView>(R.id.rightPage).invalidate()
    }

    /**
     * Does nothing until a chapter is loaded. pageId must be a valid index into chapter.pages.
     */
    private fun setPage(page: PaperView) {
        if (this.chapter == null) {
            return
        }
        page.setTotalPages(this.chapter!!.pages.size)
        // The view gets a 1-based number, so pageId 0 shows as page 1 of pages.size.
        page.setPageIndex(this.pageId + 1)
        page.setPage(this.chapter!!.pages[this.pageId])
    }

    /**
     * Theme indexes 0 to 6 map to fixed layouts without a redraw; any other index leaves the
     * current background and colours unchanged.
     */
    private fun setReaderMode() {
        when (this.currentBackground) {
            0 -> this.setLayout(PageLayout.Day, false)
            1 -> this.setLayout(PageLayout.Night, false)
            2 -> this.setLayout(PageLayout.Sepia, false)
            3 -> this.setLayout(PageLayout.DarkGrey, false)
            4 -> this.setLayout(PageLayout.LiteGrey, false)
            5 -> this.setLayout(PageLayout.Green, false)
            6 -> this.setLayout(PageLayout.ClassicPaper, false)
        }
    }

    /**
     * Applies a theme's page and loading backgrounds, loading text colour and engine font colours,
     * and redraws when isRefresh is true. Every page's graphicElements list is emptied first.
     */
    private fun setLayout(layout: PageLayout, isRefresh: Boolean) {
        if (this.chapter != null) {
            for (pageVO in this.chapter!!.pages) {
                pageVO.graphicElements.clear()
            }
        }
        when (layout) {
            PageLayout.Day -> {
                this.findViewById<RelativeLayout>(R.id.pageRootLayout).setBackgroundColor(Color.WHITE)
                this.findViewById<RelativeLayout>(R.id.loadingLayout).setBackgroundColor(Color.WHITE)
                this.findViewById<TextView>(R.id.loadingText).setTextColor(Color.BLACK)
                this.engine.setFontColor(Color.BLACK, Color.GRAY)
            }

            PageLayout.Night -> {
                this.findViewById<RelativeLayout>(R.id.pageRootLayout).setBackgroundColor(Color.BLACK)
                this.findViewById<RelativeLayout>(R.id.loadingLayout).setBackgroundColor(Color.BLACK)
                this.findViewById<TextView>(R.id.loadingText).setTextColor(Color.WHITE)
                this.engine.setFontColor(Color.WHITE, Color.GRAY)
            }

            PageLayout.Sepia -> {
                this.findViewById<RelativeLayout>(R.id.pageRootLayout).setBackgroundColor(Color.argb(255, 233, 216, 188))
                this.findViewById<RelativeLayout>(R.id.loadingLayout).setBackgroundColor(Color.argb(255, 233, 216, 188))
                this.findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(255, 89, 65, 43))
                this.engine.setFontColor(Color.argb(255, 89, 65, 43), Color.BLACK)
            }

            // The image themes need a downloaded background file. When it is missing, the settings
            // dialog closes and the archive is fetched first.
            PageLayout.DarkGrey -> {
                val localPath = this.filesDir.absolutePath
                if (!this.app.hasLocalAssetFile(localPath, "bg_dark_grey.png")) {
                    this.settingDialog?.dismiss()
                    // The lambdas are positional: the first is failHandler, the second handler. On
                    // failure the theme falls back to Day, including currentBackground. On success
                    // setLayout runs again for this theme, now finds the file and takes the else
                    // branch.
                    this.downloadAssets("https://cdn.example/books/aesthetics/bg_dark_grey.zip", "bg_dark_grey.zip", "", 405504,
                        {
                            this.currentBackground = PageLayout.Day.value
                            this.setLayout(PageLayout.Day, true)
                        },
                        {
                            this.setLayout(PageLayout.DarkGrey, true)
                        }
                    )
                } else {
                    this.findViewById<RelativeLayout>(R.id.pageRootLayout).setBackground(this.getBgDrawable("bg_dark_grey.png"))
                    this.findViewById<RelativeLayout>(R.id.loadingLayout).setBackground(this.getBgDrawable("bg_dark_grey.png"))
                }
                // Text colours are applied at once, even while the background image is still
                // downloading.
                this.findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(255, 113, 110, 106))
                this.engine.setFontColor(Color.argb(255, 149, 147, 143), Color.argb(255, 113, 110, 106))
            }

            PageLayout.LiteGrey -> {
                val localPath = this.filesDir.absolutePath
                if (!this.app.hasLocalAssetFile(localPath, "bg_lite_grey.png")) {
                    this.settingDialog?.dismiss()
                    this.downloadAssets("https://cdn.example/books/aesthetics/bg_lite_grey.zip", "bg_lite_grey.zip", "", 567296,
                        {
                            this.currentBackground = PageLayout.Day.value
                            this.setLayout(PageLayout.Day, true)
                        },
                        {
                            this.setLayout(PageLayout.LiteGrey, true)
                        }
                    )
                } else {
                    this.findViewById<RelativeLayout>(R.id.pageRootLayout).setBackground(this.getBgDrawable("bg_lite_grey.png"))
                    this.findViewById<RelativeLayout>(R.id.loadingLayout).setBackground(this.getBgDrawable("bg_lite_grey.png"))
                }
                this.findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(255, 119, 113, 105))
                this.engine.setFontColor(Color.argb(255, 53, 47, 39), Color.argb(255, 119, 113, 105))
            }

            PageLayout.Green -> {
                val localPath = this.filesDir.absolutePath
                if (!this.app.hasLocalAssetFile(localPath, "bg_green.png")) {
                    this.settingDialog?.dismiss()
                    this.downloadAssets("https://cdn.example/books/aesthetics/bg_green.zip", "bg_green.zip", "", 332800,
                        {
                            this.currentBackground = PageLayout.Day.value
                            this.setLayout(PageLayout.Day, true)
                        },
                        {
                            this.setLayout(PageLayout.Green, true)
                        }
                    )
                } else {
                    this.findViewById<RelativeLayout>(R.id.pageRootLayout).setBackground(this.getBgDrawable("bg_green.png"))
                    this.findViewById<RelativeLayout>(R.id.loadingLayout).setBackground(this.getBgDrawable("bg_green.png"))
                }
                this.findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(255, 122, 135, 122))
                this.engine.setFontColor(Color.argb(255, 44, 42, 44), Color.argb(255, 122, 135, 122))
            }

            PageLayout.ClassicPaper -> {
                val localPath = this.filesDir.absolutePath
                if (!this.app.hasLocalAssetFile(localPath, "bg_sepia.png")) {
                    this.settingDialog?.dismiss()
                    this.downloadAssets("https://cdn.example/books/aesthetics/bg_sepia.zip", "bg_sepia.zip", "", 419840,
                        {
                            this.currentBackground = PageLayout.Day.value
                            this.setLayout(PageLayout.Day, true)
                        },
                        {
                            this.setLayout(PageLayout.ClassicPaper, true)
                        }
                    )
                } else {
                    this.findViewById<RelativeLayout>(R.id.pageRootLayout).setBackground(this.getBgDrawable("bg_sepia.png"))
                    this.findViewById<RelativeLayout>(R.id.loadingLayout).setBackground(this.getBgDrawable("bg_sepia.png"))
                }
                this.findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(255, 69, 55, 50))
                this.engine.setFontColor(Color.argb(255, 69, 55, 50), Color.argb(255, 118, 108, 93))
            }
        }
        if (isRefresh) {
            this.refreshViews()
        }
    }

    /**
     * Reads the named image from filesDir. Any read or decode exception is logged and gives null,
     * which setBackground takes as having no background.
     */
    private fun getBgDrawable(imgName: String): Drawable? {
        try {
            FileInputStream(File(this.getFilesDir().absolutePath + "/" + imgName)).use { stream ->
                return Drawable.createFromStream(stream, null)
            }
        } catch (e: Exception) {
            Log.e("WHILOGS", "Exception while loading the background drawable", e)
        }
        return null
    }

    private fun setPageToPaperView() {
        if (this.chapter != null) {
            if (!this.isPageInitiatedFromIntent) {
                if (this.isSetCurrentPageToLastPage) {
                    this.pageId = this.chapter!!.pages.size - 1
                    this.isSetCurrentPageToLastPage = false
                } else {
                    this.pageId = 0
                }
            }
            this.setPage(this.findViewById<PaperView>(R.id.leftPage))
            if (this.findViewById<ViewAnimator>(R.id.pageAnimator).getDisplayedChild() != 0) {
                this.findViewById<ViewAnimator>(R.id.pageAnimator).setDisplayedChild(
                    (this.findViewById<ViewAnimator>(R.id.pageAnimator).getDisplayedChild() + 1) % 2
                )
            }
            this.refreshViews()
        }
        if (this.isPageInitiatedFromIntent) {
            this.isPageInitiatedFromIntent = false
        }
    }

    /**
     * Example with screenWidth 1080 (thresholds 183.6 and 43.2): a 300 px left swipe goes forward;
     * a 20 px move toggles the menu unless the drawer is open; a 100 px move counts as a tap on
     * the half where the finger went down.
     */
    private fun handleTouchEvent(diffInXSwipe: Float) {
        val swipeDelta = abs(diffInXSwipe)
        if (swipeDelta > this.scrollThreshold) {
            if (diffInXSwipe > 0) {
                this.rightClicked()
            } else {
                this.leftClicked()
            }
        } else if (swipeDelta < this.touchThreshold) {
            if (!this.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) {
                if (this.isMenuShown) {
                    this.hideMenu(0L)
                } else {
                    this.showMenu(0L, false)
                }
            }
        } else if (this.mDownX <= this.findViewById<ViewAnimator>(R.id.pageAnimator).width * 0.5f) {
            this.leftClicked()
        } else {
            this.rightClicked()
        }
    }

    /**
     * Goes forward one page. At a chapter's end it moves to the next chapter, or to the first
     * chapter of the next section, or shows a toast at the end of the book.
     */
    private fun rightClicked() {
        if (this.isMenuShown) {
            this.hideMenu(0)
        }
        if (this.chapter == null || this.bookMeta == null) {
            return
        }
        val pageAnimator = this.findViewById<ViewAnimator>(R.id.pageAnimator)
        // A page turn inside the chapter needs no reparse; only the hidden view gets the new page.
        if (this.pageId < this.chapter!!.pages.size - 1) {
            this.pageId++
            val nextPageId = (pageAnimator.displayedChild + 1) % 2
            val pageView = pageAnimator.getChildAt(nextPageId) as PaperView
            this.setPage(pageView)
            pageAnimator.inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in)
            pageAnimator.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out)
            pageAnimator.displayedChild = nextPageId
        } else {
            // End of book means the last section and its last chapter. Example: with three
            // sections and section 3 holding five chapters, sectionId 3 and chapterId 5 stop here.
            if (this.sectionId == this.bookMeta!!.sections.size && this.chapterId == this.bookMeta!!.sections[this.sectionId - 1].chapters.size) {
                Toast.makeText(this, "You are at end of the book", Toast.LENGTH_SHORT).show()
            } else if (this.chapterId < this.bookMeta!!.sections[this.sectionId - 1].chapters.size) {
                this.chapterId++
                this.pageId = 0
                this.initializeChapter()
                this.highlightNavMenu()
            } else {
                this.sectionId++
                this.chapterId = 1
                this.pageId = 0
                this.initializeChapter()
                this.findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(this.lastExpandedPosition)
                this.findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(this.sectionId - 1)
                this.highlightNavMenu()
            }
        }
    }

    /**
     * Mirror of rightClicked. Stepping back into an earlier chapter sets
     * isSetCurrentPageToLastPage, so the reload opens on that chapter's last page.
     */
    private fun leftClicked() {
        if (this.isMenuShown) {
            this.hideMenu(0)
        }
        if (this.chapter == null || this.bookMeta == null) {
            return
        }
        val pageAnimator = this.findViewById<ViewAnimator>(R.id.pageAnimator)
        if (this.pageId > 0) {
            this.pageId--
            val nextPageId = (pageAnimator.displayedChild + 1) % 2
            val pageView = pageAnimator.getChildAt(nextPageId) as PaperView
            this.setPage(pageView)
            pageAnimator.inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in)
            pageAnimator.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out)
            pageAnimator.displayedChild = nextPageId
        } else {
            // Section 1, chapter 1, page 0 is the start of the book, and only a toast appears.
            if (this.sectionId == 1 && this.chapterId == 1) {
                Toast.makeText(this, "You are at beginning of the book", Toast.LENGTH_SHORT).show()
            } else if (this.chapterId == 1) {
                this.sectionId--
                this.chapterId = this.bookMeta!!.sections[this.sectionId - 1].chapters.size
                this.pageId = 0
                // The pageId of 0 is only a placeholder; displayPageContent replaces it with
                // pages.size - 1 because this flag is set.
                this.isSetCurrentPageToLastPage = true
                this.initializeChapter()
                this.findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(this.lastExpandedPosition)
                this.findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(this.sectionId - 1)
                this.highlightNavMenu()
            } else {
                this.chapterId--
                this.pageId = 0
                this.isSetCurrentPageToLastPage = true
                this.initializeChapter()
                this.highlightNavMenu()
            }
        }
    }

    /**
     * Updates the adapter's current section and chapter and redraws the drawer list.
     */
    private fun highlightNavMenu() {
        this.navMenuAdapter?.setSectionId(this.sectionId)
        this.navMenuAdapter?.setChapterId(this.chapterId)
        this.navMenuAdapter?.notifyDataSetChanged()
    }

    /**
     * On confirmation, size 2, the default face and background 1 are restored. The font metrics
     * are recomputed, and reloadChapter rebuilds the engine, which applies the theme through
     * setReaderMode, then reparses from page 0.
     */
    private fun resetSettings() {
        this.runOnUiThread {
            val dialog = CustomDialog(this)
            dialog.show()
            dialog.setDialog(
                "Reset Page Settings",
                "Do you want to reset the settings to default?",
                Pair("Yes", {
                    this.currentFontSize = 2
                    this.currentFontFace = 0
                    this.currentBackground = 1
                    this.setFontMetrics()
                    this.setFontFace()
                    this.reloadChapter()
                }),
                Pair("No", { dialog.dismiss() })
            )
        }
    }

    /**
     * Restarts this activity with CLEAR_TOP, using the last saved state. Settings default to fixed
     * values, while position extras default to the current fields when a preference is missing.
     */
    internal fun openLastReadPage() {
        this.runOnUiThread {
            val intent = Intent(this, BookReaderActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pref = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
            intent.putExtra("BookId", pref.getInt("LastReadBookId", this.bookId))
            intent.putExtra("SectionId", pref.getInt("LastReadSectionId", this.sectionId))
            intent.putExtra("ChapterId", pref.getInt("LastReadChapterId", this.chapterId))
            intent.putExtra("PageId", pref.getInt("LastReadPageId", this.pageId))
            intent.putExtra("FontSize", pref.getInt("LastReadFontSize", 2))
            intent.putExtra("FontFace", pref.getInt("LastReadFontFace", 0))
            intent.putExtra("BackgroundId", pref.getInt("LastReadBackground", 1))
            intent.putExtra("ScreenOrientation", pref.getBoolean("LastReadOrientation", false))
            this.startActivity(intent)
        }
    }

    /**
     * Writes the LastRead* keys, then rewrites the shelf string with one entry for this book.
     * Entry fields: bookId, sectionId, chapterId, pageId, background, font size, font face,
     * orientation.
     */
    private fun savePagePreferences() {
        val pref = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt("LastReadBookId", this.bookId)
        editor.putInt("LastReadSectionId", this.sectionId)
        editor.putInt("LastReadChapterId", this.chapterId)
        editor.putInt("LastReadPageId", this.pageId)
        editor.putInt("LastReadFontSize", this.currentFontSize)
        editor.putInt("LastReadFontFace", this.currentFontFace)
        editor.putInt("LastReadBackground", this.currentBackground)
        editor.putBoolean("LastReadOrientation", this.currentOrientation)

        editor.apply()
        // Shelf entries are separated by "~~", their fields by "~"; the first field is the book id
        val books = pref.getString("StoreShelfBooks", "")?.split("~~") ?: return
        val storeBuilder = StringBuffer()
        var isExist = false
        // Entries are copied in order; the one whose first field parses to bookId is replaced with
        // the current state. Example: with bookId 12, "7~1~1~0~1~2~0~false~~12~2~3~4~1~2~0~false"
        // keeps the first entry and rewrites the second.
        for (book in books) {
            var bookToStore = book
            val storedBookId = book.split("~")[0].toIntOrNull()
            if (null != storedBookId && storedBookId == this.bookId) {
                bookToStore = "${this.bookId}~${this.sectionId}~${this.chapterId}~${this.pageId}~${this.currentBackground}~${this.currentFontSize}~${this.currentFontFace}~${this.currentOrientation}"
                isExist = true
            }
            if (storeBuilder.isEmpty()) {
                storeBuilder.append(bookToStore)
            } else {
                storeBuilder.append("~~$bookToStore")
            }
        }

        // A book missing from the shelf is appended at the end, separated by "~~" when other
        // entries exist.
        if (!isExist) {
            val bookToStore = "${this.bookId}~${this.sectionId}~${this.chapterId}~${this.pageId}~${this.currentBackground}~${this.currentFontSize}~${this.currentFontFace}~${this.currentOrientation}"
            if (storeBuilder.isEmpty()) {
                storeBuilder.append(bookToStore)
            } else {
                storeBuilder.append("~~$bookToStore")
            }
        }
        val shelfEditor = pref.edit()
        shelfEditor.putString("StoreShelfBooks", storeBuilder.toString())
        shelfEditor.apply()
    }

    /**
     * Shows a progress dialog starting at 0 and starts ZipFileDownloader on assetUrl.
     * DownloadAssetsListener receives the dialog and calls handler on success or failHandler on
     * failure, either of which may be null.
     */
    private fun downloadAssets(assetUrl: String, assetFilename: String, assetFolder: String, unZippedSize: Int, failHandler: (() -> Unit)? = null, handler: (() -> Unit)? = null) {
        this.runOnUiThread {
            val pageProgressBar = ProgressBarDialog(this)
            pageProgressBar.show()
            val title = this.resources.getString(R.string.please_wait)
            val message = this.resources.getString(R.string.assets_downloading_message)
            pageProgressBar.setDialog(title, message)
            pageProgressBar.setProgress(0)
            val zipFileDownloader = ZipFileDownloader(this, assetFilename, assetFolder, unZippedSize,
                DownloadAssetsListener(this, pageProgressBar, handler, failHandler), true)
            zipFileDownloader.execute(assetUrl)
        }
    }

    /**
     * Sizes the page from the metrics current before the requested rotation applies, then rebuilds
     * the engine, reloads the chapter and hides the menu.
     */
    private fun setScreenOrientation() {
        val displayMetrics = DisplayMetrics()
        this.getWindowManager().defaultDisplay.getMetrics(displayMetrics)
        // Width and height are swapped on purpose: a 1080 x 2200 display gives screenWidth 2200
        // and screenHeight 1080. These values replace the ones setDisplayMetrics just set, while
        // its thresholds stay as they are.
        this.screenHeight = displayMetrics.widthPixels.toFloat()
        this.screenWidth = displayMetrics.heightPixels.toFloat()
        this.setRequestedOrientation(if (!this.currentOrientation)
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        this.initialiseEngine()
        this.initializeChapter()
        this.hideMenu(0L)
    }

    /**
     * Joins the script of every Paragraph command on the current page and keeps at most 255
     * characters; this becomes the bookmark's preview text.
     */
    private fun getFirstTwoLinesInPageContent(): String {
        var firstTwoLines = ""
        for (command in this.chapter!!.pages[pageId].commands) {
            if (command.type == CommandType.Paragraph) {
                firstTwoLines += command.script
            }
        }
        // Example: 400 joined characters are cut to the first 255; 200 are kept whole.
        if (firstTwoLines.length > 255) {
            firstTwoLines = firstTwoLines.substring(0, 255)
        }
        return firstTwoLines
    }

    private fun bookmarkPage() {
        // Bookmark fields in order: bookId, sectionId, section title, chapterId, chapter entry,
        // pageId, background, font size, font face, orientation, preview text.
        val pageData = "$bookId~$sectionId~${bookMeta!!.sections[sectionId - 1].title}~$chapterId~${bookMeta!!.sections[sectionId - 1].chapters[chapterId - 1]}~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation~${this.getFirstTwoLinesInPageContent()}"
        val pref = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        var editedBookMarks = ""
        val storedBookMarks = pref.getString("PrefBookmarks", "")!!.trim()
        val allBookMarks = storedBookMarks.split("~~").toMutableList()
        // With ten or fewer stored entries the new one is appended. With eleven or more, index 10
        // is overwritten, so the count never rises past its current length.
        if (allBookMarks.size > 10) {
            allBookMarks[10] = pageData
            for ((index, bookmark) in allBookMarks.withIndex()) {
                if (index == 0) {
                    editedBookMarks += bookmark
                } else {
                    editedBookMarks += "~~" + bookmark
                }
            }
        } else {
            editedBookMarks = storedBookMarks + if (storedBookMarks.isNotEmpty()) {
                "~~" + pageData
            } else {
                pageData
            }
        }
        val editor = pref.edit()
        // Each pass turns every pair of spaces into one, so a run of four spaces becomes two, then
        // one.
        editor.putString("PrefBookmarks", editedBookMarks.replace("  ", " ").replace("  ", " ").replace("  ", " "))
        editor.apply()

        showMessageDialog(this, "Bookmarks",
            "The page has been added to your favorites list.")
    }

    /**
     * Starts the chapter again from page 0 with a rebuilt engine, so new font sizes or faces apply
     * to both layout and drawing.
     */
    private fun reloadChapter() {
        this.pageId = 0
        this.initialiseEngine()
        this.initializeChapter()
    }

    /**
     * Opens the settings dialog with the current values. Each handler stores the choice, logs an
     * analytics event and applies it: size and face rebuild the chapter, while a background only
     * re-themes the existing pages.
     */
    private fun displayReadingToolsUI() {
        val readSettingsDialog = ReadSettingsDialog(this)
        readSettingsDialog.show()
        readSettingsDialog.setDialog(this.currentFontSize, this.currentFontFace, this.currentBackground)
        readSettingsDialog.setHandlers(
            { fontSize ->
                this.currentFontSize = fontSize
                sendFirebaseEvent(this.firebaseAnalytics, "Font_size_$fontSize")
                setFontMetrics()
                this.reloadChapter()
            },
            { fontFace ->
                this.currentFontFace = fontFace
                sendFirebaseEvent(this.firebaseAnalytics, "Font_face_$fontFace")
                setFontFace()
                this.reloadChapter()
            }, { selectedBackground ->
                this.currentBackground = selectedBackground
                sendFirebaseEvent(this.firebaseAnalytics, "Bg_$selectedBackground")
                // The layout is applied only when PageLayout.of yields one; currentBackground has
                // already been updated either way.
                val selLayout = PageLayout.of(selectedBackground)
                if (selLayout != null)
                this.setLayout(selLayout, true)
            })
        // The system value is read only once and then kept across dialog openings. It is 0 to 255
        // on standard devices, or -1 if the setting cannot be read.
        if (this.brightnessProgress == 0) {
            this.brightnessProgress = Settings.System.getInt(this.contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)
        }
        // The first callback only tracks slider progress; the second applies it to the window
        // through setBrightness.
        readSettingsDialog.setBrightness(this.brightnessProgress,
            { progress -> this.brightnessProgress = progress },
            { this.setBrightness() }
        )
        this.settingDialog = readSettingsDialog
    }

    private fun setBrightness() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                val layoutParams = this.getWindow().getAttributes()
                // Window brightness is a 0 to 1 fraction, so a progress of 128 gives about 0.502.
                layoutParams.screenBrightness = this.brightnessProgress / 255.0f
                this.getWindow().setAttributes(layoutParams)
            } else {
                // Without the write-settings permission, the system screen for granting it opens
                // instead, and the brightness is not changed. Below API 23 nothing happens.
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:" + this.packageName)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                this.startActivity(intent)
            }
        }
    }

    private fun makePurchase() {
        if (this.billingClient.isReady()) {
            val skuList = listOf<String>(this.resources.getString(R.string.iapp_id))
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()
            this.billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                Log.d("WHILOGS", "billingResult: " + billingResult.responseCode + ", " + billingResult.debugMessage)
                if (!skuDetailsList.isNullOrEmpty()) {
                    this.showPurchase(skuDetailsList[0])
                }
            }
        }
    }

    private fun showPurchase(skuDetails: SkuDetails) {
        this.runOnUiThread {
            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            val billingResult = this.billingClient.launchBillingFlow(this, billingFlowParams)
            Log.d("WHILOGS", "billingResult: " + billingResult.responseCode + ", " + billingResult.debugMessage)
        }
    }

    /**
     * Swaps the loading layout for the pages, picks the page index for this load, shows it on
     * leftPage and marks the first page as loaded.
     */
    private fun displayPageContent() {
        this.runOnUiThread {
            this.isLoadingLayout = false
            this.findViewById<ViewAnimator>(R.id.pageAnimator).setVisibility(View.VISIBLE)
            this.findViewById<RelativeLayout>(R.id.loadingLayout).setVisibility(View.GONE)
            if (this.chapter != null) {
                // When the chapter load did not come from the intent, it opens on its last page if
                // the flag is set (12 pages gives pageId 11), otherwise on page 0.
                if (!this.isPageInitiatedFromIntent) {
                    if (this.isSetCurrentPageToLastPage) {
                        this.pageId = this.chapter!!.pages.size - 1
                        this.isSetCurrentPageToLastPage = false
                    } else {
                        this.pageId = 0
                    }
                }
                this.setPage(this.findViewById<PaperView>(R.id.leftPage))
                val pageAnimator = this.findViewById<ViewAnimator>(R.id.pageAnimator)
                // leftPage is child 0. If child 1 is showing, (1 + 1) % 2 = 0 switches back to the
                // view just filled.
                if (pageAnimator.displayedChild != 0) {
                    pageAnimator.displayedChild = (pageAnimator.displayedChild + 1) % 2
                }
                this.refreshViews()
            }
            if (this.isPageInitiatedFromIntent) {
                this.isPageInitiatedFromIntent = false
            }
            this.firstPageLoaded = true
        }
    }

    /**
     * Shows a loaded interstitial, or the page when none is loaded; the page also appears once the
     * ad is dismissed. Either way the 250-second re-arm timer restarts.
     */
    private fun showAd() {
        this.runOnUiThread {
            // Cleared first, so chapter loads during the next 250 seconds go straight to
            // displayPageContent.
            this.adTimerOver = false
            if (this.app.adsRemoved) {
                this.displayPageContent()
                return@runOnUiThread
            }
            if (this.interstitialAd != null) {
                this.setCallBack()
                this.interstitialAd?.show(this)
            } else {
                this.displayPageContent()
            }
            // Removing before posting keeps a single pending timer. Example: shown at t = 0, a
            // chapter change at 100 s skips the ad, and at 250 s the runnable calls prepareAds.
            this.adTimerHandler?.removeCallbacks(this.adTimerRunnable!!)
            this.adTimerHandler?.postDelayed(this.adTimerRunnable!!, 250 * 1000)
        }
    }

    /**
     * Links the ad's lifecycle to the page: dismissal shows the page, and a failure to show leads
     * to the page or to the first-load check.
     */
    private fun setCallBack() {
        this.interstitialAd?.setFullScreenContentCallback(object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                displayPageContent()
            }
            // A failed show ends the ad wait and drops the ad, so it is not shown again. The
            // first-load check runs again if no page has been shown yet; else the page is shown.
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                this@BookReaderActivity.adLoadingInProgress = false
                this@BookReaderActivity.interstitialAd = null
                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                } else {
                    displayPageContent()
                }
            }
            // The reference is dropped once the ad is on screen, so each loaded ad is shown at
            // most once and a new one needs prepareAds.
            override fun onAdShowedFullScreenContent() {
                this@BookReaderActivity.interstitialAd = null
            }
        })
    }

    /**
     * Marks a load in progress and re-arms adTimerOver at once, before the new ad arrives; a
     * chapter change before it loads gets the page without an ad.
     */
    private fun prepareAds() {
        this.runOnUiThread {
            this.adLoadingInProgress = true
            this.adTimerOver = true
            this.prepareAdMob()
        }
    }

    /**
     * Both outcomes clear adLoadingInProgress. Before the first page they retry
     * handleFirstTimeLoading, which then shows the ad, or the page when none loaded.
     */
    private fun prepareAdMob() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, adRequest,
            object : InterstitialAdLoadCallback() {
                // A failed load leaves no ad, so the first-load path ends in displayPageContent
                // through showAd.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    log(adError.message)
                    interstitialAd = null
                    adLoadingInProgress = false
                    if (!firstPageLoaded) {
                        handleFirstTimeLoading()
                    }
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    log("Ad was loaded.")
                    this@BookReaderActivity.interstitialAd = interstitialAd
                    adLoadingInProgress = false
                    if (!firstPageLoaded) {
                        handleFirstTimeLoading()
                    }
                }
            })
    }

    /**
     * Called by the chapter load and by the ad callbacks; only the last of the two to finish gets
     * past both checks and calls showAd.
     */
    private fun handleFirstTimeLoading() {
        if (pageLoaded) {
            if (!adLoadingInProgress) {
                this.showAd()
            }
        }
    }
}
