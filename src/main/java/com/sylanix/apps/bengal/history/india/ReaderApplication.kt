/*
 * Acts as the app's process-wide state holder and its only path to the "sylanix.reader.pref"
 * shared preferences, where rating prompts, open counts, ad flags, shelf books, bookmarks and
 * notification flags are kept. Store JSON that loadJSONFile reads from internal storage is turned
 * by loadStoreJSON into the in-memory storeData categories. bookDownloaded, searchStore and
 * setBookData then read those categories, so loadStoreJSON must run before them. Shelf and
 * bookmark lists are stored as "~~"-separated strings whose first "~" field is a book id, and
 * getShelfBookIds feeds those ids back into the library category. Book metadata comes from bundled
 * assets or from per-book folders under filesDir.
 */
package com.sylanix.apps.bengal.history.india

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.multidex.MultiDex
import com.sylanix.apps.bengal.history.india.data.AppData
import com.sylanix.apps.bengal.history.india.data.BookData
import com.sylanix.apps.bengal.history.india.data.BookMeta
import com.sylanix.apps.bengal.history.india.data.BookmarkData
import com.sylanix.apps.bengal.history.india.data.CategoryData
import com.sylanix.apps.bengal.history.india.data.StoreData
import com.sylanix.apps.bengal.history.india.notif.BootReceiver
import com.sylanix.apps.bengal.history.india.notif.NotificationReceiver
import java.io.File
import java.io.FileInputStream
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused", "MemberVisibilityCanBePrivate")
class ReaderApplication : Application() {

    /**
     * Only bookDownloaded sets this, and nothing here clears it, so it stays true for the rest of
     * the process.
     */
    var hasBookDownloaded = false
    /**
     * Kept in memory only, like contentPath. Both are lost when the process ends and must be set
     * again through their setters.
     */
    private var imgsExist = false
    var adsRemoved = false
    private var contentPath: String? = null

    /**
     * Filled by loadStoreJSON. Until then it holds no categories, and the index 0 lookup in
     * bookDownloaded would throw.
     */
    val storeData = StoreData()
    /**
     * Set by setBookData. It stays null until a matching book is found, and it keeps its old value
     * when a later lookup finds none.
     */
    var bookData: BookData? = null

    override fun onCreate() {
        super.onCreate()
        // Caches the stored flag once per process so callers can read adsRemoved without touching
        // preferences; setAdsRemoved keeps the field and the preference in step.
        this.adsRemoved = isAdsRemoved()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installs secondary dex loading as early as possible, before other application code
        // touches classes that may sit outside the main dex.
        MultiDex.install(this)
    }

    /**
     * Counts calls and reports whether a rating prompt may appear. After a fresh install or
     * upgrade: call 1 resets, stores count 1 and returns false. Call 2 sees 1, stores 2 and
     * returns false. Call 3 sees 2, returns true and stores 0. The cycle then repeats (0 to 1, 1
     * to 2, then true), so the prompt comes every third call until the user rates or denies. After
     * that the count only grows.
     */
    fun canRatingNowShown(): Boolean {
        var canShow = false
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val lastVerNo = thisAppPref.getInt("PrefAppCurrentVersionNo", 0)
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // On P and later the long version code is narrowed with toInt, which keeps its low 32
        // bits. resetRateusParams computes it the same way, so the stored and current values
        // compare alike.
        val versionNo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            packageInfo.versionCode
        }
        if (versionNo > lastVerNo) {
            // This writes the current version, so later calls take the else branch. It also zeroes
            // the open count, so setTotalTimesOpened(1) must run after it or the count would end
            // at 0.
            resetRateusParams()
            setTotalTimesOpened(1)
            // A new version also clears the install-date and promo notification flags, so those
            // notification steps can run again.
            resetNotificationPreferences()
        } else {
            val hasUserRated = thisAppPref.getBoolean("PrefRateUsHasUserRated", false)
            val hasUserDenied = thisAppPref.getBoolean("PrefRateUsHasUserDenied", false)
            val timesOpened = thisAppPref.getInt("AppTotalTimesOpened", 0)
            if (!hasUserRated &&
                !hasUserDenied &&
                timesOpened > 1
            ) {
                canShow = true
                resetTotalTimesOpened()
            } else {
                // Reads the same value as timesOpened. Users who rated or denied also land here,
                // so their count keeps rising without a prompt.
                val totalTimesOpened = thisAppPref.getInt("AppTotalTimesOpened", 0)
                setTotalTimesOpened(totalTimesOpened + 1)
            }
        }
        return canShow
    }

    private fun resetNotificationPreferences() {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putBoolean("IS_INSTALL_DATE_RECEIVED", false)
        editor.apply()
        editor.putBoolean("IS_NOTIf_PROMO_SHOWN", false)
        editor.apply()
    }

    /**
     * Writes the raw count. canRatingNowShown is the only reader here, and resetTotalTimesOpened
     * sets the count to 0 so counting restarts.
     */
    private fun setTotalTimesOpened(totalTimesOpened: Int) {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putInt("AppTotalTimesOpened", totalTimesOpened)
        editor.apply()
    }

    fun resetTotalTimesOpened() {
        setTotalTimesOpened(0)
    }

    fun setBookmarkResetInformed() {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putBoolean("IS_BOOKMARK_RESET_SHOWN", true)
        editor.apply()
    }

    fun setImagesDownloaded() {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putBoolean("IS_IMAGES_DOWNLOADED", true)
        editor.apply()
    }

    fun getImageContentPath(): String? {
        return contentPath
    }

    fun setContentPath(contentPath: String?) {
        this.contentPath = contentPath
    }

    fun isImgsExist(): Boolean {
        return imgsExist
    }

    fun setImgsExist(imgsExist: Boolean) {
        this.imgsExist = imgsExist
    }

    fun setUserRated() {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putBoolean("PrefRateUsHasUserRated", true)
        editor.apply()
    }

    fun setUserDenied() {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putBoolean("PrefRateUsHasUserDenied", true)
        editor.apply()
    }

    /**
     * Stores the running version so canRatingNowShown stops treating it as new, and clears the
     * rated and denied answers so the new version can prompt again.
     */
    private fun resetRateusParams() {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionNo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            packageInfo.versionCode
        }
        editor.putInt("PrefAppCurrentVersionNo", versionNo)
        editor.putBoolean("PrefRateUsHasUserRated", false)
        editor.putBoolean("PrefRateUsHasUserDenied", false)
        editor.putInt("AppTotalTimesOpened", 0)
        editor.apply()
    }

    fun hasUserShownGestureHelp(): Boolean {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return thisAppPref.getBoolean("PrefUserShownGesturesHelp", false)
    }

    fun userHasShownGestureHelp() {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putBoolean("PrefUserShownGesturesHelp", true)
        editor.apply()
    }

    fun getStoreVersionNo(): Int {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return thisAppPref.getInt("PrefStoreVersionNo", 6)
    }

    fun setStoreVersionNo(version: Int) {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putInt("PrefStoreVersionNo", version)
        editor.apply()
    }

    private fun isAdsRemoved(): Boolean {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return thisAppPref.getBoolean("ADS_REMOVED", false)
    }

    /**
     * Updates the cached field first, so the current process sees the change without waiting for
     * the asynchronous apply.
     */
    fun setAdsRemoved() {
        this.adsRemoved = true
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putBoolean("ADS_REMOVED", true)
        editor.apply()
        editor.apply()
    }

    fun getAdsRemovedBannerPref(): Boolean {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return thisAppPref.getBoolean("ADS_REMOVED_BANNER_CLOSED", false)
    }

    fun setAdsRemovedBannerPref() {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putBoolean("ADS_REMOVED_BANNER_CLOSED", true)
        editor.apply()
        editor.apply()
    }

    /**
     * Returns false when the connectivity service or the active network is missing. Below M, the
     * network must be connected and be of Wi-Fi or mobile type. From M on, only the transport is
     * checked, so an active network over Ethernet or another transport counts as offline.
     */
    fun isDeviceOnline(): Boolean {

        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val networkInfo =
                connectivityManager.activeNetworkInfo ?: return false
            networkInfo.isConnected &&
                    (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)
        } else {
            val network =
                connectivityManager.activeNetwork ?: return false
            connectivityManager.getNetworkCapabilities(network)
                ?.run {
                    return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    )
                } ?: return false
        }
    }

    /**
     * Reads the whole of filesDir/name. Returns null when the file is missing or its text is not a
     * JSON object; only JSONException is caught, so read errors propagate to the caller.
     */
    fun loadJSONFile(name: String): JSONObject? {
        val file = File(filesDir.absolutePath + "/" + name)
        if (file.exists()) {
            val json = file.bufferedReader().use { it.readText() }
            try {
                return JSONObject(json)
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        } else {
            return null
        }
    }


    /**
     * Rebuilds storeData's categories in a fixed order: "Your Library" first when the shelf holds
     * ids, then each JSON category, then "More Apps" from the promotions. Books are parsed once,
     * and every category that lists a book shares the same BookData object. A missing "Books",
     * "Categories" or "Promotions" key throws JSONException after the list was cleared, leaving
     * only the categories added so far.
     */
    fun loadStoreJSON(root: JSONObject) {

        var catDataItem: CategoryData
        var bookDataItem: BookData
        var appDataItem: AppData
        lateinit var catObj: JSONObject

        storeData.setVersion(root.getInt("version"))
        storeData.getCategories().clear()

        val books = java.util.ArrayList<BookData>()
        var jArray = root.getJSONArray("Books")

        for (i in 0..(jArray.length() - 1)) {
            bookDataItem = BookData()
            catObj = jArray.getJSONObject(i)
            bookDataItem.set(catObj)
            books.add(bookDataItem)
        }

        // Shelf order sets library order, and ids with no match in Books are dropped. An empty
        // shelf adds no library category, so the first JSON category ends up at index 0.
        if (getShelfBookIds().isNotEmpty()) {
            catDataItem = CategoryData("Your Library")
            for (shelfBook in getShelfBookIds()) {
                val bookDataItem = books.firstOrNull { it.id == shelfBook }
                if (bookDataItem != null)
                    catDataItem.getPageData().add(bookDataItem)
            }
            storeData.getCategories().add(catDataItem);
        }

        jArray = root.getJSONArray("Categories")

        for (i in 0..(jArray.length() - 1)) {
            catObj = jArray.getJSONObject(i)

            catDataItem = CategoryData()
            catDataItem.set(catObj)
            // Unknown ids are skipped, and an id repeated in book_ids adds the same book twice.
            for (catBookID in getIntArray(catObj, "book_ids")) {
                val bookDataItem = books.firstOrNull { it.id == catBookID }
                if (bookDataItem != null)
                    catDataItem.getPageData().add(bookDataItem)
            }
            storeData.getCategories().add(catDataItem);
        }

        // Promotions are AppData entries, not BookData, so searchStore, setBookData and
        // bookDownloaded pass over this category.
        catDataItem = CategoryData("More Apps")
        jArray = root.getJSONArray("Promotions")

        for (i in 0..(jArray.length() - 1)) {
            appDataItem = AppData()
            catObj = jArray.getJSONObject(i)
            appDataItem.set(catObj)
            catDataItem.getPageData().add(appDataItem)
        }
        storeData.getCategories().add(catDataItem);
    }

    /**
     * Treats category index 0 as the library and appends the downloaded book to it. Index 0 is
     * "Your Library" only when the shelf had ids at the last loadStoreJSON; otherwise it is the
     * first JSON category or "More Apps". An empty category list throws.
     */
    fun bookDownloaded(bookId: Int) {
        this.hasBookDownloaded = true
        val catData = storeData.getCategories()[0]
        for (catDataItem in storeData.getCategories()) {
            // The book is added once, from the first category holding it; if that is the
            // category at index 0 itself, it already lists the book and nothing is added.
            val bookDataItem = catDataItem.getPageData().firstOrNull { it is BookData && (it.id == bookId) }
            if (bookDataItem != null) {
                if (catDataItem !== catData) catData.getPageData().add(bookDataItem)
                break
            }
        }
    }

    /**
     * Seeds the shelf with one entry whose id matches the one loadBookMeta reads from assets. It
     * writes only when the key has never been set, so a shelf already stored as "" is kept.
     */
    fun addPackagedBookToShelf() {

        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

        if (!thisAppPref.contains("StoreShelfBooks")) {

            val editor = thisAppPref.edit()
            editor.putString("StoreShelfBooks", "9503~1~1~0~0~2~0~false")
            editor.apply()

        }

    }

    /**
     * Splits the shelf string on "~~" and lets BookmarkData.setData parse each entry. An unset or
     * empty value gives an empty array.
     */
    fun getShelfBooks(): Array<BookmarkData> {
        val bookmarks = ArrayList<BookmarkData>()
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val bookmarksStr = thisAppPref.getString("StoreShelfBooks", "")
        if (bookmarksStr!!.isNotEmpty()) {
            val bookmarksStrArr = bookmarksStr.split("~~")
            var bookmarkDataItem: BookmarkData
            for (i in 0..(bookmarksStrArr.size - 1)) {
                bookmarkDataItem = BookmarkData()
                bookmarkDataItem.setData(bookmarksStrArr[i])
                bookmarks.add(bookmarkDataItem)
            }
        }
        return bookmarks.toTypedArray()
    }

    /**
     * Keeps only the first "~" field of each entry. For the seeded value the list is [9503]; a
     * value "a~1~~7~2" splits into "a~1" and "7~2" and gives [7].
     */
    fun getShelfBookIds(): Array<Int> {
        val bookmarkIds = ArrayList<Int>()
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val bookmarksStr = thisAppPref.getString("StoreShelfBooks", "")
        if (bookmarksStr!!.isNotEmpty()) {
            val bookmarksStrArr = bookmarksStr.split("~~")
            for (i in 0..(bookmarksStrArr.size - 1)) {
                val iBookmarkAttrs: List<String> = bookmarksStrArr.get(i).split("~")
                // entries whose id is not a number are skipped
                val bookId = iBookmarkAttrs[0].toIntOrNull()
                if (bookId != null)
                    bookmarkIds.add(bookId)
            }
        }
        return bookmarkIds.toTypedArray()
    }


    /**
     * Walks every category and skips AppData promotions. The contains check limits a book listed
     * in several categories to one result, kept in first-seen order. How a keyword matches is up
     * to BookData.hasKeyword.
     */
    fun searchStore(keyword: String): Array<BookData> {
        val books = java.util.ArrayList<BookData>()
        var bookDataItem: BookData
        for (category: CategoryData in storeData.getCategories()) {
            for (entry in category.getPageData()) {
                if (entry is BookData) {
                    bookDataItem = entry
                    if (!books.contains(bookDataItem) &&
                        bookDataItem.hasKeyword(keyword)
                    ) {
                        books.add(bookDataItem)
                    }
                }
            }
        }
        return books.toTypedArray()
    }

    /**
     * Reads the separate "PrefBookmarks" key, which uses the same "~~" entry separator as the
     * shelf.
     */
    fun getBookmarks(): Array<BookmarkData> {

        val bookmarks = java.util.ArrayList<BookmarkData>()
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val bookmarksStr = thisAppPref.getString("PrefBookmarks", "")
        if (bookmarksStr!!.isNotEmpty()) {
            val bookmarksStrArr = bookmarksStr.split("~~")
            var bookmarkDataItem: BookmarkData
            for (sBookmark in bookmarksStrArr) {
                bookmarkDataItem = BookmarkData()
                bookmarkDataItem.setData(sBookmark)
                bookmarks.add(bookmarkDataItem)
            }
        }
        return bookmarks.toTypedArray()
    }

    /**
     * Scans every category with no early exit, so when a book appears in several categories the
     * match from the last one is kept. Since loadStoreJSON shares book objects across categories,
     * all matches for one id are normally that same object.
     */
    fun setBookData(bookId: Int) {
        for (category in storeData.getCategories()) {
            val found = category.getPageData().filter { it is BookData && (it.id == bookId) }
            if (found.isNotEmpty()) {
                bookData = found[0] as BookData?
            }
        }
    }

    fun hasLocalAssetFile(filePath: String, fileName: String): Boolean {
        return File("${filePath}/${fileName}").exists()
    }

    /**
     * Throws when the file is missing or its text is not JSON, since nothing is caught here. The
     * use block closes the stream after reading.
     */
    fun loadBookMeta(bookId: Int): BookMeta {
        val bookMeta = BookMeta(bookId)
        val inStream =
            if (bookId == 9503) assets.open(bookId.toString() + ".json") else FileInputStream(
                File(filesDir.absolutePath + "/${bookId}/${bookId}.json")
            )
        val bookMetaStr = inStream.bufferedReader().use { it.readText() }
        val jObj = JSONObject(bookMetaStr)
        bookMeta.setContent(jObj)
        return bookMeta
    }

    fun setAppOpened() {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putLong("AppLastOpenedDate", java.util.Date().time)
        editor.apply()
    }

    /**
     * Returns whole days since setAppOpened last ran, rounded down. With no stored time the
     * default is now, which gives 0. Example: 36 hours is 129,600,000 ms, and dividing by
     * 86,400,000 ms per day gives 1.
     */
    fun getNoOfDaysSinceLastOpened(): Int {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val lastOpenedDate = thisAppPref.getLong("AppLastOpenedDate", java.util.Date().time)
        val diffInDays = (java.util.Date().time - lastOpenedDate) / (1000 * 60 * 60 * 24)
        return diffInDays.toInt()
    }

    /**
     * A null context throws at the !! before anything changes. Both receivers stay disabled across
     * restarts until they are enabled again, and DONT_KILL_APP keeps the running process alive
     * while the setting changes.
     */
    fun disableNotificationReceivers(context: Context?) {
        val bootReceiver = ComponentName(context!!, BootReceiver::class.java)
        val pm = context.packageManager
        pm.setComponentEnabledSetting(
            bootReceiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )

        val notificationReceiver = ComponentName(context, NotificationReceiver::class.java)
        pm.setComponentEnabledSetting(
            notificationReceiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Reads the given store JSON rather than storeData. If several entries share the id, the last
     * one is applied; with no match, an empty BookData is returned rather than null.
     */
    fun getBookData(root: JSONObject, bookId: Int): BookData {
        val iBook = BookData()
        val bookArray = root.getJSONArray("Books")
        for (i in 0..(bookArray.length() - 1)) {
            if (bookArray.getJSONObject(i).getInt("id") == bookId) {
                val bookObj = bookArray.getJSONObject(i)
                iBook.set(bookObj)
            }
        }
        return iBook;
    }

    /**
     * Returns an empty string when no token has been saved.
     */
    fun getFCMDeviceToken(): String {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return thisAppPref.getString("PrefFCMDeviceTokenV1", "").toString()
    }

    fun setFCMDeviceToken(deviceToken: String) {
        val thisAppPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = thisAppPref.edit()
        editor.putString("PrefFCMDeviceTokenV1", deviceToken)
        // commit writes synchronously, unlike the apply used by the other setters, so the token is
        // on disk when this returns.
        editor.commit()
    }

}
