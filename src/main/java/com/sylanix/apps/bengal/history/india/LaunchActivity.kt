/*
 * Serves as the app's home screen: it loads the book store catalog from a saved copy in internal
 * storage or from the bundled asset, shows one tab per store category, and in the background
 * checks a remote version number to download a newer catalog. onCreate also routes launch extras
 * from notifications (app promo, HTML link, book promo) and from shortcuts (last read, bookmarks,
 * image download). It also shows first-run and rating dialogs and schedules an hourly notification
 * alarm. Unless ads were removed, it sets up billing to detect the ad-removal purchase and
 * prepares banner and exit-dialog ads. ReaderApplication holds the shared state (store data,
 * content path, flags) that these steps read and update.
 */
package com.sylanix.apps.bengal.history.india

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.sylanix.apps.bengal.history.india.dialog.CustomDialog
import com.sylanix.apps.bengal.history.india.dialog.ExitDialog
import com.sylanix.apps.bengal.history.india.dialog.HelpUsDialog
import com.sylanix.apps.bengal.history.india.dialog.ProgressBarDialog
import com.sylanix.apps.bengal.history.india.dialog.RateNowDialog
import com.sylanix.apps.bengal.history.india.dialog.SearchDialog
import com.sylanix.apps.bengal.history.india.notif.NotificationReceiver
import com.sylanix.apps.bengal.history.india.util.HTTPManager
import com.sylanix.apps.bengal.history.india.util.ZipFileDownloader
import com.sylanix.apps.bengal.history.india.util.ZipFileDownloaderListener
import com.sylanix.apps.bengal.history.india.view.CategoryFragment

import java.io.File
import java.io.FileInputStream

import org.json.JSONObject

class LaunchActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate; every other method reads it, so none of them may run
     * before onCreate.
     */
    lateinit var app: ReaderApplication
    /**
     * Initialized only in prepareBilling, which runs only while ads are not removed; only the
     * billing listener and setup callbacks use it.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Stays null when ads were already removed at launch, so onBackPressed falls through to the
     * default behaviour and the null-safe calls in removeAdsBanner do nothing.
     */
    private var exitDialog: ExitDialog? = null
    /**
     * Read only by showDownloadPermissionDialog, where it picks between the two dialog titles.
     */
    private var imgsDeletedManually = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        app = this.application as ReaderApplication
        // Runs before the catalog is read so the packaged book is on the shelf when the shelf
        // checks below use it.
        app.addPackagedBookToShelf()

        val internalDir = this.filesDir.absolutePath
        // A catalog saved by fetchStoreJSON takes priority over the bundled asset, so a downloaded
        // update survives restarts; the same text is reused later for book promo lookups.
        val jsonInputStream = if(app.hasLocalAssetFile(internalDir, "store-be.json")){
            FileInputStream("${this.filesDir.absolutePath}/store-be.json")
        }else{
            assets.open("store-be.json")
        }
        // Reads the whole catalog synchronously on the main thread; use closes the stream after
        // reading.
        val jsonText = jsonInputStream.bufferedReader().use { it.readText() }
        // Posting defers updateStore until onCreate has returned, so the store data and tabs are
        // built afterwards; this is why the book promo branch below parses jsonText itself instead
        // of using loaded store data.
        Handler(Looper.getMainLooper()).post {
            updateStore(JSONObject(jsonText))
        }
        // Started after the local copy is queued, so a newer remote catalog can replace it later
        // through newStoreFileFound.
        fetchStoreJSON()

        findViewById<Toolbar>(R.id.book_launch_toolbar).title = "Home"
        val iconColor = ContextCompat.getColor(this, R.color.colorAccent)
        findViewById<Toolbar>(R.id.book_launch_toolbar).setTitleTextColor(iconColor)
        // API 29+ tints the overflow icon with BlendModeColorFilter; older versions use the
        // deprecated PorterDuff overload. Both give the same accent tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById<Toolbar>(R.id.book_launch_toolbar).overflowIcon?.colorFilter = BlendModeColorFilter(iconColor, BlendMode.SRC_ATOP)
        }else{
            @Suppress("DEPRECATION")
            findViewById<Toolbar>(R.id.book_launch_toolbar).overflowIcon?.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        }
        // Registered after the toolbar is styled, so onCreateOptionsMenu inflates its menu into
        // this toolbar.
        setSupportActionBar(findViewById(R.id.book_launch_toolbar))

        // Billing and ads are prepared only while ads are enabled; a purchase found later hides
        // them through removeAdsBanner.
        if(!app.adsRemoved) {
            prepareBilling()
            prepareNativeAds()

            showBanner(this, findViewById(R.id.book_launch_ad_banner))
        }

        // The same preferences file is read again in openLastReadBook for the last-read position.
        val sharedPref = this.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // Only when this key is absent are setAppOpened and the alarm scheduling called; nothing
        // in this class writes the key.
        val isInstallDateExists = sharedPref.contains("IS_INSTALL_DATE_RECEIVED")
        if(!isInstallDateExists){
            app.setAppOpened()
            startNotificationReceiver()
        }

        // Called on every launch; the topic subscriptions inside happen only while no token is
        // stored.
        receiveDeviceFCMToken()

        val extras = intent.extras
        // Only the first matching key among app_id, html_link and book_promo_id is handled; the
        // rating prompt in the final branch appears only when none of them is present.
        if(extras!=null && extras.containsKey("app_id")){

            extras.getString("app_id")?.let { appId ->
                val appTitle = extras.getString("app_title") ?: ""
                val appDesc = extras.getString("app_description") ?: ""
                val imgUrl = extras.getString("app_image_url") ?: ""

                // All four values must be non-empty and the device online to show the promo
                // dialog. For example, an offline device with a full payload opens
                // PromotionalActivity instead.
                if (appId.isNotEmpty() && app.isDeviceOnline() && appTitle.isNotEmpty() && appDesc.isNotEmpty() && imgUrl.isNotEmpty()) {
                    showPromoDialog(this, appTitle, appDesc, imgUrl) {
                        openPlayStore(this, appId.trim())
                    }
                } else {
                    startActivity(Intent(this, PromotionalActivity::class.java))
                }
            }

        }else if(extras!=null && extras.containsKey("html_link")){

            extras.getString("html_link")?.let { url ->
                if(url.isNotEmpty()) {
                    val intent = Intent(this, HTMLActivity::class.java)
                    intent.putExtra("notif_url", url)
                    startActivity(intent)
                }
            }

        }else if(extras!=null && extras.containsKey("book_promo_id")){

            extras.getString("book_promo_id")?.let { book_promo_id ->
                val bookPromoId = book_promo_id.toInt()
                if(app.getShelfBookIds().contains(bookPromoId)){
                    val intent = Intent(this, BookReaderActivity::class.java)
                    // When a shelf book matches, its saved values fill the reader intent; if none
                    // matches, the reader opens with no book extras.
                    app.getShelfBooks().firstOrNull { it.bookId == bookPromoId }?.let { savedBook ->
                        savedBook.setValuesToIntent(intent)
                    }
                    startActivity(intent)
                }else{
                    // Parses jsonText directly because the posted updateStore has not run yet, and
                    // stores the result on app for BookPreviewActivity.
                    val bookData = app.getBookData(JSONObject(jsonText), bookPromoId)
                    app.bookData = bookData

                    // Missing chapter or section ids default to "1", so the preview opens at the
                    // first chapter and section.
                    val chapId = extras.getString("book_promo_chapter_id") ?: "1"
                    val secId = extras.getString("book_promo_section_id") ?: "1"

                    val intent = Intent(this, BookPreviewActivity::class.java)
                    intent.putExtra("ChapterId", chapId.toInt())
                    intent.putExtra("SectionId", secId.toInt())
                    intent.putExtra("IS_BOOK_PROMO", true)
                    startActivity(intent)
                }
            }

        }else {
            // The three callbacks are, in order: rate (open the store listing and mark as rated),
            // later (reset the open counter), and deny (record the refusal).
            if (app.canRatingNowShown()) {
                val ratingDialog = RateNowDialog(this)
                ratingDialog.show()
                ratingDialog.setDialog(
                    {
                        openPlayStore(this, packageName)
                        app.setUserRated()
                    },
                    {
                        app.resetTotalTimesOpened()
                    },
                    {
                        app.setUserDenied()
                    })
            }
        }

        // The bookmark-reset notice is shown at most once, and only to users who have bookmarks;
        // the informed flag is set in both cases.
        val isBkmarkResetInformed = sharedPref.contains("IS_BOOKMARK_RESET_SHOWN")
        if(!isBkmarkResetInformed) {
            if(app.getBookmarks().isNotEmpty()) {
                val bookMarkResetText =
                    resources.getString(R.string.bookmark_reset_user_text)
                showMessageDialog(this, "Sorry", bookMarkResetText)
            }
            app.setBookmarkResetInformed()
        }

        val isImgsDownloaded = sharedPref.getBoolean("IS_IMAGES_DOWNLOADED", false)
        // A second, independent routing step: last_read, DOWNLOAD_IMAGES, open_store and
        // book_marks are checked in that order, and the first one present wins.
        if(intent.getStringExtra("last_read")!=null){
            openLastReadBook()
        }else if(intent.getBooleanExtra("DOWNLOAD_IMAGES", false)){
            showDownloadPermissionDialog()
        }else if(intent.getStringExtra("open_store") != null){
            // the store is already the home screen, nothing else to open
        }else if(intent.getStringExtra("book_marks") != null){
            startActivity(Intent(this, BookmarkActivity::class.java))
        }else{
            // When images are marked downloaded, the folder is still checked for entries before
            // the content path is set. For example, an existing but empty folder leaves the path
            // unset.
            if (!isImgsDownloaded) {
                showDownloadPermissionDialog()
            }else{
                val contentDir = this.getExternalFilesDir(resources.getString(R.string.apps_content_folder))!!
                if (contentDir.list().size > 0) {
                    app.setContentPath(contentDir.absolutePath + "/")
                    app.setImgsExist(true)
                    app.setImagesDownloaded()
                }
            }

            // Same three-way rating prompt as above, here reached only when none of the four
            // routing extras is present.
            if (app.canRatingNowShown()) {
                val ratingDialog = RateNowDialog(this)
                ratingDialog.show()
                ratingDialog.setDialog(
                    {
                        openPlayStore(this, packageName)
                        app.setUserRated()
                    },
                    {
                        app.resetTotalTimesOpened()
                    },
                    {
                        app.setUserDenied()
                    })
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; DOWNLOAD starts the permission flow
     * and CANCEL just closes it. The sizes shown come from string resources.
     */
    private fun showDownloadPermissionDialog(){
        val customDialog = CustomDialog(this)
        customDialog.setCancelable(false)
        customDialog.show()
        customDialog.setDialog(
            if(imgsDeletedManually)"Course Content Got Deleted" else "Course Content Images",
            "The app needs the course images to be downloaded from Server, " +
                    "this will help you to read the app with images. " +
                    "You can choose to download the images or ignore it. " +
                    "The total size of the zip file is "+ resources.getString(R.string.total_size_zipped) +
                    " for downloading it. After downloading, it needs "+
                    resources.getString(R.string.total_size_unzipped) +" space " +
                    "in your SD card to store it.",
            Pair("DOWNLOAD") { getPermissionToDownloadImages() },
            Pair("CANCEL") { customDialog.dismiss() }
        )
    }

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val PERMISSION_GRANT_REQUEST = 2

    /**
     * On KitKat and later, the download starts at once if write permission is already granted;
     * otherwise the system prompt is shown and onRequestPermissionsResult continues the flow.
     * Below KitKat it downloads directly.
     */
    private fun getPermissionToDownloadImages() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                startImgsDownloadTask()
            }else{
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_GRANT_REQUEST
                )
            }
        }else{
            startImgsDownloadTask()
        }
    }

    /**
     * Creates the content folder if needed, then downloads the fixed archive name into it; the
     * numeric argument is passed to the downloader as totalZipFileSize.
     */
    private fun startImgsDownloadTask() {
        val contentDir = this.getExternalFilesDir(resources.getString(R.string.apps_content_folder))!!
        if(!contentDir.exists())
            contentDir.mkdirs()

        val contentPath = contentDir.absolutePath

        val cloudUrl = "https://blobs.example/en-books-store/IndiaHistoryEnImages.zip"

        downloadAssets(cloudUrl, "IndiaHistoryEnImages.zip", contentPath, 49693711)
    }

    /**
     * Shows a progress dialog and starts ZipFileDownloader; each listener callback is wrapped in
     * runOnUiThread, so dialog updates happen on the main thread whichever thread the downloader
     * calls from.
     */
    private fun downloadAssets(cloudUrl: String, fileName: String, cacheDirPath: String, totalZipFileSize: Int, errorHandler: (() -> Unit)? = null, successHandler: (() -> Unit)? = null){
        runOnUiThread {
            val progressBar = ProgressBarDialog(this@LaunchActivity)
            progressBar.show()
            progressBar.setDialog(
                resources.getString(R.string.please_wait),
                resources.getString(R.string.images_downloading_message)
            )
            // Starts the bar at 0 before the first progress callback arrives.
            progressBar.setProgress(0)

            val activity = this
            val downloader = ZipFileDownloader(this, fileName, cacheDirPath, totalZipFileSize, object :
                ZipFileDownloaderListener() {
                override fun zipFileDownloading(percentage: Int) {
                    activity.runOnUiThread {
                        progressBar.setProgress(percentage)
                    }
                }

                override fun zipFileDownloadCompleted() {
                    activity.runOnUiThread {
                        progressBar.dismiss()
                        showMessageDialog(
                            activity,
                            activity.resources.getString(R.string.download_finished),
                            activity.resources.getString(R.string.assets_downloaded_message)
                        )

                        // Records the content path only if the folder now has entries; see
                        // setContentPath.
                        setContentPath(cacheDirPath)

                        // Optional hooks; startImgsDownloadTask passes neither, so only the
                        // dialogs run on success or failure.
                        successHandler?.invoke()
                    }
                }

                override fun zipFileFailed() {
                    activity.runOnUiThread {
                        progressBar.dismiss()
                        showMessageDialog(
                            activity,
                            activity.resources.getString(R.string.download_failed),
                            activity.resources.getString(R.string.check_internet_message)
                        )

                        errorHandler?.invoke()
                    }
                }

            }, false)
            downloader.execute(cloudUrl)
            File(cacheDirPath).delete()
        }
    }

    /**
     * Marks images as available only when the folder lists at least one entry, and stores the path
     * with a trailing slash so file names can be appended. For example, ".../content" becomes
     * ".../content/".
     */
    internal fun setContentPath(cacheDirPath: String){
        val contentDir = File(cacheDirPath)
        Log.e("WHILOGS", contentDir.list().size.toString())
        if (contentDir.list().size > 0) {
            app.setContentPath(contentDir.absolutePath + "/")
            app.setImgsExist(true)
            app.setImagesDownloaded()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode == PERMISSION_GRANT_REQUEST) {

            // An empty grantResults array means the request was interrupted; it is treated like a
            // denial, which shows a message and does not ask again.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImgsDownloadTask()
            } else {
                showMessageDialog(this,
                    "Course Images Download!",
                    "Please grant the permission to download the course " +
                            "images for better reading experience!")
            }
        }

    }

    /**
     * Fetches the messaging token asynchronously; a failure is logged and ignored, so nothing is
     * stored or subscribed on that launch.
     */
    private fun receiveDeviceFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d(
                    "WHILOGS_DEVICE_TOKEN",
                    "getInstanceId failed",
                    task.exception
                )
                return@addOnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result

            // Subscribes to both topics and saves the token only while no token is stored, so this
            // runs once; a later different token is not saved here.
            if(app.getFCMDeviceToken().isEmpty()) {
                Firebase.messaging.subscribeToTopic("HindiReaderV1")
                Firebase.messaging.subscribeToTopic("IndianHistoryBengali")

                app.setFCMDeviceToken(token.toString())
            }
        }
    }

    /**
     * FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so the receiver
     * is enabled and the alarm scheduled only if it is not already set up.
     */
    private fun startNotificationReceiver(){
        val notificationIntent = Intent(this, NotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE)
        if (pendingIntent == null) {
            val receiver = ComponentName(this, NotificationReceiver::class.java)
            packageManager.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP)

            val notificationAlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val notificationPendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 0)
            // Inexact hourly repeating alarm starting now, on the elapsed-time clock, and able to
            // wake the device.
            notificationAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR, notificationPendingIntent)
        }
    }

    /**
     * Handles changes made while another screen was in front: hides ads if they were removed, and
     * rebuilds the tabs after a book download.
     */
    override fun onResume() {
        super.onResume()

        if(app.adsRemoved){
            removeAdsBanner()
        }

        if(app.hasBookDownloaded) {
            // The flag is cleared before refreshing, so each download triggers one rebuild.
            app.hasBookDownloaded = false
            refreshStoreList()
        }
    }

    /**
     * While ads are enabled and the exit dialog exists, back shows that dialog and returns early;
     * the activity closes only when the dialog's callback calls super.onBackPressed.
     */
    override fun onBackPressed() {

        if(!app.adsRemoved) {
            exitDialog?.let { ed ->
                ed.show()
                ed.setDialog {
                    super.onBackPressed()
                }
                return
            }
        }

        super.onBackPressed()
    }



    // Create options menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.action_bar_menus, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    private fun rateNow(){
        openPlayStore(this, packageName)
    }
    private fun mailNow(){

        val recipientList = "support@mail.example"
        // ACTION_SENDTO with a mailto URI restricts the chooser to email apps; subject and body
        // are prefilled.
        val i = Intent(Intent.ACTION_SENDTO)
        i.data = Uri.fromParts("mailto", recipientList,null)
        i.putExtra(Intent.EXTRA_SUBJECT, "Reg: "+resources.getString(R.string.app_name)+" - Suggestions")
        i.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
        startActivity(i)
    }
    private fun moreApps(){
        openPlayStoreChannel(this)
    }

    /**
     * Each item only launches its action; the super result is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar action clicks
        when (item.itemId) {

            R.id.action_last_read -> {
                openLastReadBook()
            }

            R.id.action_bookmark -> {
                startActivity(Intent(this, BookmarkActivity::class.java))
            }

            R.id.action_search -> {
                val searchDialog = SearchDialog(this)
                searchDialog.show()
                // The entered word is passed to StoreSearchActivity as KEYWORD.
                searchDialog.setDialog{searchWord ->
                    val intent = Intent(this, StoreSearchActivity::class.java)
                    intent.putExtra("KEYWORD", searchWord)
                    startActivity(intent)
                }
            }

            R.id.action_facebook -> {
                // Defaults to the web page; if the native app for that package is installed and
                // enabled, its URI scheme is used instead. NameNotFoundException means it is not
                // installed, so the web URI is kept.
                var uri = Uri.parse("https://www.facebook.com/examplepage")
                try {
                    val applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0)
                    if (applicationInfo.enabled) {
                        uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage")
                    }
                } catch (ignored: PackageManager.NameNotFoundException) {
                }

                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }

            R.id.action_rate_app -> {
                rateNow()
            }

            R.id.action_more_apps -> {
                moreApps()
            }

            R.id.action_help -> {
                // The three help actions reuse rateNow, mailNow and moreApps in that order.
                val helpUsDialog = HelpUsDialog(this)
                helpUsDialog.show()
                helpUsDialog.setDialog(
                    {rateNow()},
                    {mailNow()},
                    {moreApps()}
                )
            }

            R.id.action_mail -> {
                mailNow()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // Fetching Store Json and Mapping
    private val storeJsonUrl = "https://cdn.example/books/store/bengali/store-be.json"
    /**
     * A plain-text version number is checked first, so the larger catalog is downloaded only when
     * it has changed.
     */
    private val storeVersionTxtUrl = "https://cdn.example/books/store/bengali/book_store_be_version.txt"

    /**
     * Two-step check when online: fetch the version text, parse it, and download the catalog only
     * if the stored version is lower. For example, stored 3 and remote "4" fetch the catalog,
     * while a remote text of "abc" parses to null and nothing happens.
     */
    private fun fetchStoreJSON(){
        runOnUiThread {
            if(app.isDeviceOnline()) {
                HTTPManager.getText(this, storeVersionTxtUrl) { st, response, versionText ->
                    if(st && response==200 && versionText!=null){
                        val versionNo = versionText.toIntOrNull()
                        if(versionNo != null){
                            if(app.getStoreVersionNo() < versionNo){
                                HTTPManager.getJSON(this@LaunchActivity, storeJsonUrl) { s, r, o, _ ->
                                    if(s && r==200 && o!=null){
                                        // The catalog is written before the version is saved; the
                                        // next launch reads this file in preference to the bundled
                                        // asset.
                                        val fstream = File(filesDir.absolutePath, "store-be.json").outputStream()
                                        fstream.use {
                                            it.write(o.toString().toByteArray())
                                        }

                                        app.setStoreVersionNo(versionNo)
                                        // The new data is shown only after the user confirms the
                                        // dialog.
                                        newStoreFileFound(o)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the store is refreshed only when the user taps OK, which
     * passes the downloaded data to updateStore.
     */
    internal fun newStoreFileFound(data: JSONObject){
        runOnUiThread {
            val dialog = CustomDialog(this)
            dialog.setCancelable(false)
            dialog.show()
            dialog.setDialog(
                "New books!..",
                "We have found new books in the store, refreshing the store",
                Pair("OK", {updateStore(data)}))
        }
    }

    /**
     * Loads the catalog into the application's store data, then rebuilds the tabs from it.
     */
    internal fun updateStore(data: JSONObject){
        app.loadStoreJSON(data)
        refreshStoreList()
    }

    /**
     * Builds one CategoryFragment per category index, then sets a new adapter on the UI thread,
     * which replaces any previous pages.
     */
    private fun refreshStoreList(){

        val fragments = ArrayList<CategoryFragment>()
        for(i in 0 until app.storeData.getCategories().size){
            fragments.add(CategoryFragment.newInstance(i))
        }

        runOnUiThread {
            findViewById<ViewPager2>(R.id.book_launch_viewpager).adapter = object : FragmentStateAdapter(this) {

                override fun getItemCount(): Int {
                    return fragments.size
                }

                override fun createFragment(position: Int): Fragment {
                    return fragments[position]
                }

            }

            // Tab titles are read from the category at the same position as the page.
            TabLayoutMediator(findViewById(R.id.tabLayout), findViewById<ViewPager2>(R.id.book_launch_viewpager)) { tab, position ->
                tab.text = app.storeData.getCategories()[position].title
            }.attach()

            // Keeps every category page alive, so hideRemoveAdsBanner can reach all of them
            // through the fragment manager.
            findViewById<ViewPager2>(R.id.book_launch_viewpager).offscreenPageLimit = fragments.size
        }
    }

    private fun openLastReadBook(){
        val sharedPreferences = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // -1 means nothing was read yet; the other position and display values fall back to the
        // defaults given below.
        val lastReadBookId = sharedPreferences.getInt("LastReadBookId", -1)
        if(lastReadBookId != -1){

            // Loads the book's data into the app before the reader starts.
            app.setBookData(lastReadBookId)

            val i = Intent(this, BookReaderActivity::class.java)
            i.putExtra("BookId", lastReadBookId)
            i.putExtra("SectionId", sharedPreferences.getInt("LastReadSectionId", 1))
            i.putExtra("ChapterId", sharedPreferences.getInt("LastReadChapterId", 1))
            i.putExtra("PageId", sharedPreferences.getInt("LastReadPageId", 0))
            i.putExtra("FontSize", sharedPreferences.getInt("LastReadFontSize", 2))
            i.putExtra("FontFace", sharedPreferences.getInt("LastReadFontFace", 0))
            i.putExtra("BackgroundId", sharedPreferences.getInt("LastReadBackground", 0))
            i.putExtra("ScreenOrientation", sharedPreferences.getBoolean("LastReadOrientation", false))
            startActivity(i)

        }else{
            showMessageDialog(this, "No last read page", "You didn't read any book from this app.")
        }
    }

    /**
     * Registers a listener for new purchases, then connects; once setup succeeds, both owned
     * purchases and purchase history are searched for the ad-removal product id.
     */
    private fun prepareBilling(){

        val activity = this

        val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null) {
                for (purchase in purchases) {
                    // In this listener, any purchase in PURCHASED state removes ads; the product
                    // id is not compared here.
                    if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        activity.app.setAdsRemoved()
                        removeAdsBanner()

                        // Play Billing refunds purchases that are not acknowledged, so each new
                        // one is acknowledged; the result is only logged.
                        if (!purchase.isAcknowledged) {
                            val acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)

                            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) {billingResult ->

                                Log.d("WHILOGS", "billingResult: " + billingResult.responseCode + ", "+ billingResult.debugMessage)
                            }

                        }
                    }
                }
            }
        }

        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(purchaseUpdateListener)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {

                    // Finding the ad-removal id among currently owned items removes ads; the
                    // result code is not checked in this callback.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchasesList ->
                        for(sku in purchasesList){
                            for(i in 0 until sku.skus.size){
                                if(sku.skus[i] == getString(R.string.iapp_id) ){
                                    activity.app.setAdsRemoved()
                                    removeAdsBanner()
                                }
                            }
                        }
                    }

                    // Purchase history also covers earlier purchases; a matching id there removes
                    // ads as well.
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) {billingResult, list ->
                        if(billingResult.responseCode ==  BillingClient.BillingResponseCode.OK && list != null){
                            for(purchase in list) {
                                for(i in 0 until purchase.skus.size){
                                    if(purchase.skus[i] == getString(R.string.iapp_id) ){
                                        activity.app.setAdsRemoved()
                                        removeAdsBanner()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Nothing is done on disconnect, and no reconnection is attempted.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Hides the launch banner, the exit dialog's ad, and the banner in every category page.
     */
    private fun removeAdsBanner(){
        findViewById<LinearLayout>(R.id.book_launch_ad_banner).visibility = View.GONE
        exitDialog?.removeNativeAd()
        hideRemoveAdsBanner()
    }

    /**
     * Only fragments currently held by the support fragment manager that are CategoryFragment
     * instances are updated.
     */
    fun hideRemoveAdsBanner(){
        runOnUiThread {
            supportFragmentManager.fragments.forEach {
                if(it is CategoryFragment){
                    it.hideRemoveAdBanner()
                }
            }
        }
    }

    /**
     * The dialog is created and its ad loaded at launch, so it is ready when back is pressed.
     */
    private fun prepareNativeAds(){
        exitDialog = ExitDialog(this)
        exitDialog?.refreshNativeAd()
    }
}
