/*
 * Shows a list of other apps to promote, grouped under section headings. onCreate logs a screen
 * event, shows a loading dialog and requests a JSON document. Its callback flattens each section
 * into one header AppData followed by one AppData per app, then passes the flat list to
 * populateListView. populateListView builds an adapter with two row types over that list and wires
 * app rows to an analytics event and a store page. If the request fails, a message dialog is shown
 * whose callback finishes the activity.
 */
package com.sylanix.apps.bengal.history.india

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.bengal.history.india.dialog.LoadingDialog
import org.json.JSONObject

class PromotionalActivity : AppCompatActivity() {

    private val app by lazy { application as ReaderApplication }
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_list)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sendFirebaseEvent(firebaseAnalytics, "promotional")

        val loader = LoadingDialog(this)
        loader.show()
        loader.setDialog(
            "Please wait",
            "We are loading our list of other apps that you can download and support us."
        )
        // Posting to the main looper defers the request until after onCreate returns, so the
        // loading dialog is already showing when it starts.
        Handler(Looper.getMainLooper()).post {
            httpGetJSON(this, "https://promo-cdn.example/books/store/promo_reader_en.json") { success, code, json, array ->
                if (!isDestroyed) {
                    loader.dismiss()
                    // All three conditions must hold: a success flag, HTTP 200 and a parsed
                    // object. Any other result, including another 2xx code, takes the error
                    // branch.
                    if (success && code == 200 && json != null) {
                        val promoApps = ArrayList<AppData>()
                        val sections = json.getJSONArray("sections")
                        // For example, sections [{A, apps [x, y]}, {B, apps [z]}] become five rows
                        // [A, x, y, B, z], with headers at positions 0 and 3.
                        for (i in 0 until sections.length()) {
                            val appSection = sections.getJSONObject(i)
                            val sectionData = AppData()
                            val title = appSection.getString("title")
                            sectionData.setSection(title)
                            promoApps.add(sectionData)

                            val subApps = appSection.getJSONArray("apps")
                            for (j in 0 until subApps.length()) {
                                val promo = AppData()
                                val appJSON = subApps.getJSONObject(j)
                                promo.setApp(appJSON)
                                promoApps.add(promo)
                            }
                        }
                        populateListView(promoApps)
                    } else {
                        // The callback thread is not fixed here, so the dialog is explicitly shown
                        // on the UI thread.
                        runOnUiThread {
                            showMessageDialog(
                                this@PromotionalActivity, "Internet Issue",
                                "Please check your connectivity and try again."
                            ) {
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * One class serves both row kinds, and isApp selects which one. Header rows only set title, so
     * subTitle, id, img and rating keep their defaults.
     */
    class AppData() {
        var isApp = false
        var title = ""
        var subTitle = ""
        var id = ""
        var img = ""
        var rating = 10

        fun setSection(title: String) {
            this.isApp = false
            this.title = title
        }

        fun setApp(appJSON: JSONObject) {
            this.isApp = true
            this.title = appJSON.getString("title")
            this.subTitle = appJSON.getString("subtitle")
            this.id = appJSON.getString("id")
            this.img = appJSON.getString("img_url")
            this.rating = appJSON.getInt("rating")
        }
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    fun populateListView(apps: List<AppData>) {
        // This touches views and may be called from the network callback, so the whole setup is
        // marshalled onto the UI thread.
        runOnUiThread {
            val adapter = object : BaseAdapter() {
                override fun getItem(position: Int): Any = apps[position]

                override fun getItemId(position: Int): Long = position.toLong()

                // Two view types make ListView recycle a convertView only into rows of the same
                // type: 0 for headers, 1 for apps. That is why getView can reuse convertView
                // without checking its layout.
                override fun getViewTypeCount(): Int = 2

                override fun getItemViewType(position: Int): Int {
                    return if (apps[position].isApp) 1 else 0
                }

                override fun getCount(): Int = apps.size

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val isApp = apps[position].isApp
                    // A new row is inflated only when nothing is recycled. The layout is chosen by
                    // the same isApp flag that getItemViewType reports.
                    val view = convertView
                        ?: layoutInflater.inflate(
                            if (isApp) R.layout.view_promo_app_list else R.layout.view_title_promo_app_list,
                            null
                        )
                    if (!isApp) {
                        view.findViewById<TextView>(R.id.promoTitle).text =
                            apps[position].title
                    } else {
                        // img holds only a path, which is appended to a fixed base address to form
                        // the icon URL.
                        val img = "https://promo-cdn.example/promo/" +
                                apps[position].img
                        showImage(this@PromotionalActivity, img, view.findViewById(R.id.appIcon))
                        view.findViewById<TextView>(R.id.appTitle).text = apps[position].title
                        view.findViewById<TextView>(R.id.appSubtitle).text =
                            apps[position].subTitle
                        // Only 9 and 10 have their own drawables. Any other value, such as 7 or 8,
                        // shows the eight-star image.
                        view.findViewById<ImageView>(R.id.appRating).setImageResource(when {
                            apps[position].rating == 9 -> R.drawable.rating_nine
                            apps[position].rating == 10 -> R.drawable.rating_ten
                            else -> R.drawable.rating_eight
                        })
                    }
                    return view
                }
            }

            val promoList = findViewById<ListView>(R.id.list_promotional)
            promoList.adapter = adapter
            // An app row logs its title, then opens the store entry for its id. Header rows do nothing.
            promoList.setOnItemClickListener { _, _, position, _ ->
                if (apps[position].isApp) {
                    sendFirebaseEvent(firebaseAnalytics, apps[position].title)
                    openPlayStore(this@PromotionalActivity, apps[position].id)
                }
            }
        }
    }
}
