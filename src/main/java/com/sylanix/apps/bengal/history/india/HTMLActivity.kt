/*
 * Shows a web page chosen from intent extras. A bundled asset named in HTML_ASSETS takes priority,
 * then url, which may come with an img_url picture loaded through Universal Image Loader, then
 * notif_url. Each page that loads is reported as an analytics event named from its source with the
 * prefix "html_". When none of the three extras is present, the user is told that data is
 * unavailable and the screen closes on OK.
 */
package com.sylanix.apps.bengal.history.india

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

class HTMLActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val urlToLoad: String? = intent.getStringExtra("url")
        val imgUrlToLoad: String? = intent.getStringExtra("img_url")
        val htmlAssetsUrl: String? = intent.getStringExtra("HTML_ASSETS")
        val notifUrl: String? = intent.getStringExtra("notif_url")

        if(htmlAssetsUrl != null){
            // The asset name is resolved relative to the app's bundled assets folder.
            findViewById<WebView>(R.id.web_view_html).loadUrl("file:///android_asset/$htmlAssetsUrl")
            sendFirebaseEvent(firebaseAnalytics,"html_$htmlAssetsUrl")
        }
        else if(urlToLoad != null){
            findViewById<WebView>(R.id.web_view_html).loadUrl(urlToLoad)
            sendFirebaseEvent(firebaseAnalytics,"html_$urlToLoad")
            if(imgUrlToLoad != null){
                val imageLoader = ImageLoader.getInstance()
                // The singleton loader is configured here, just before it displays the image.
                imageLoader.init(ImageLoaderConfiguration.Builder(this).build())
                // A failed load and an empty URI both show the not-found drawable, and the loaded
                // image is cached both in memory and on disk.
                val options = DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.image_not_found)
                    .showImageForEmptyUri(R.drawable.image_not_found)
                    .showImageOnLoading(R.drawable.image_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build()
                imageLoader.displayImage(imgUrlToLoad, findViewById<ImageView>(R.id.img_detail_html), options)
            }
        }
        else if(notifUrl != null){
            findViewById<WebView>(R.id.web_view_html).loadUrl(notifUrl)
            sendFirebaseEvent(firebaseAnalytics,"html_$notifUrl")
        }
        else {
            informUser(this,"Sorry", "Data is not available now",
                Pair("OK") {
                    // finish runs on the UI thread, whatever thread the dialog's callback uses.
                    runOnUiThread {
                        this.finish()
                    }
                }
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }
}
