/*
 * Top-level helpers used across the app: dialogs, store links, ads, images, analytics, system UI,
 * JSON arrays, HTTP and zip downloads. The dialog helpers all build a CustomDialog, show it and
 * only then fill it. downloadZipFile joins a ZipFileDownloader to a ProgressBarDialog and moves
 * each downloader callback onto the UI thread. httpGetJSON passes straight through to HTTPManager,
 * whose handler runs on the main thread.
 */
package com.sylanix.apps.bengal.history.india

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.bengal.history.india.dialog.CustomDialog
import com.sylanix.apps.bengal.history.india.dialog.ProgressBarDialog
import com.sylanix.apps.bengal.history.india.util.HTTPManager
import com.sylanix.apps.bengal.history.india.util.ZipFileDownloader
import com.sylanix.apps.bengal.history.india.util.ZipFileDownloaderListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google's sample interstitial unit; the ads stand-in accepts any id.
 */
const val adIdInterstitial = "ca-app-pub-3940256099942544/1033173712"

fun log(message: String) {
    Log.d("WHILOGS", message)
}

/**
 * A message with an OK button; the handler runs after OK.
 */
fun showMessageDialog(activity: Activity, title: String, message: String, handler: (() -> Unit)? = null) {
    // With no handler, OK only closes the dialog, because CustomDialog dismisses itself before it
    // runs a button's action.
    informUser(activity, title, message, Pair("OK") { handler?.invoke() })
}

fun informUser(activity: Activity, title: String, message: String, button: Pair<String, () -> Unit>) {
    val dialog = CustomDialog(activity)
    // show() comes first because AppDialog sets the content view in onCreate, which runs on the
    // first show; before that, setDialog would find no views.
    dialog.show()
    dialog.setDialog(title, message, button)
}

fun askUser(activity: Activity, title: String, message: String, first: Pair<String, () -> Unit>, second: Pair<String, () -> Unit>) {
    val dialog = CustomDialog(activity)
    // Same order as in informUser: the views exist only once the dialog has been shown.
    dialog.show()
    dialog.setDialog(title, message, first, second)
}

/**
 * A promoted app with its picture; INSTALL runs onInstall.
 */
fun showPromoDialog(activity: Activity, title: String, desc: String, imgUrl: String, onInstall: () -> Unit) {
    val dialog = CustomDialog(activity)
    dialog.show()
    // LATER has an empty action, so it only closes the dialog.
    dialog.setDialog(title, desc, Pair("INSTALL", onInstall), Pair("LATER") {})
    // The image view belongs to the shown dialog_custom layout and is made visible only here.
    val image = dialog.findViewById<ImageView>(R.id.promoImg)
    image.visibility = View.VISIBLE
    showImage(activity, imgUrl, image)
}

/**
 * The app's store page: the store app when one is installed, else the web page.
 */
fun openPlayStore(activity: Activity, appId: String) {
    var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
    // resolveActivity gives null when no installed app handles the market scheme, and the https
    // page is used instead.
    if (intent.resolveActivity(activity.packageManager) == null) {
        intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appId"))
    }
    activity.startActivity(intent)
}

/**
 * The maker's page of apps in the store.
 */
fun openPlayStoreChannel(activity: Activity) {
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sylanix")))
}

fun showBanner(activity: Activity, container: LinearLayout) {
    val adView = AdView(activity)
    adView.setAdSize(AdSize.BANNER)
    // Clearing the container first means a repeated call replaces the banner instead of adding a
    // second one.
    container.removeAllViews()
    container.addView(adView)
    container.visibility = View.VISIBLE
    adView.loadAd(AdRequest.Builder().build())
}

fun showImage(context: Context, url: String, imageView: ImageView) {
    val imageLoader = ImageLoader.getInstance()
    // ImageLoader is a process-wide singleton, so only the first call here configures it, with
    // this context.
    if (!imageLoader.isInited) {
        imageLoader.init(ImageLoaderConfiguration.Builder(context).build())
    }
    val options = DisplayImageOptions.Builder()
        .showImageOnFail(R.drawable.image_not_found)
        .cacheInMemory(true)
        .build()
    // Memory caching lets a repeated url show without a new download; a failed load shows
    // image_not_found.
    imageLoader.displayImage(url, imageView, options)
}

fun sendFirebaseEvent(analytics: FirebaseAnalytics, name: String) {
    // No parameters go with the event, only its name.
    analytics.logEvent(name, null)
}

@Suppress("DEPRECATION")
fun hideSystemNavigationBar(activity: Activity) {
    // Sticky immersive mode lets a swipe reveal the bars briefly, after which they hide again on
    // their own.
    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}

fun dpToPixel(context: Context, dp: Float): Int {
    // The float result is truncated: 8 dp at density 2.0 gives 16, and 1.5 dp at density 1.0 gives
    // 1.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}

fun getStringArray(json: JSONObject, key: String): Array<String> {
    // getJSONArray throws a JSONException when the key is missing or not an array, and getString
    // throws the same for a null item.
    val array = json.getJSONArray(key)
    return Array(array.length()) { array.getString(it) }
}

fun getIntArray(json: JSONObject, key: String): Array<Int> {
    val array = json.getJSONArray(key)
    return Array(array.length()) { array.getInt(it) }
}

fun httpGetJSON(context: Context, url: String, handler: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) {
    HTTPManager.getJSON(context, url, handler)
}

/**
 * Downloads a zip into filesDir/<folder> under a progress dialog; onDone or onFail runs on the
 * UI thread once the dialog is closed, after the failure message on a failure.
 */
fun downloadZipFile(activity: Activity, fileName: String, folder: String, size: Int, title: String, message: String,
                    url: String, onDone: () -> Unit, onFail: () -> Unit) {
    val progressBar = ProgressBarDialog(activity)
    progressBar.show()
    progressBar.setDialog(title, message)
    // The bar starts at 0% because the downloader reports only once the first bytes arrive.
    progressBar.setProgress(0)
    // The listener is called on the downloader's own thread, so every callback below posts its
    // dialog work to the UI thread.
    ZipFileDownloader(activity, fileName, folder, size, object : ZipFileDownloaderListener() {
        override fun zipFileDownloading(percentage: Int) {
            activity.runOnUiThread { progressBar.setProgress(percentage) }
        }

        override fun zipFileDownloadCompleted() {
            activity.runOnUiThread {
                progressBar.dismiss()
                // The dialog is dismissed before onDone, so onDone never runs with the progress
                // dialog still on screen.
                onDone()
            }
        }

        override fun zipFileFailed() {
            activity.runOnUiThread {
                progressBar.dismiss()
                showMessageDialog(activity, activity.getString(R.string.download_failed),
                    activity.getString(R.string.check_internet_message))
                // onFail runs right after the message dialog appears; it does not wait for OK.
                onFail()
            }
        }
    }, true).execute(url)
}

/**
 * Runs the handler on a click, with a short fade.
 */
fun View.clickAnimation(context: Context, handler: () -> Unit) {
    setOnClickListener {
        // The fade starts and the handler runs at once; the handler does not wait for the
        // animation to end.
        startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in))
        handler()
    }
}

fun View.buttonPress(context: Context, handler: () -> Unit) {
    // Same as clickAnimation under another name.
    clickAnimation(context, handler)
}
