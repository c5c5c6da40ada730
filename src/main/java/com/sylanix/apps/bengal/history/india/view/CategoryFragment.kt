/*
 * Shows one store category as a list inside a tab, chosen by the tab index that newInstance
 * stores. onCreate looks up the category in the application's store data, sets up the shared image
 * loader and the placeholder for failed images, and reads the ad-banner preference. For the tab
 * titled "More Apps", onCreateView fetches a promotion feed and turns its sections into header and
 * app rows for populateListView. For any other tab it binds BookPreviewAdapter to the category's
 * page data, and tapping a book opens a reader or preview screen. Tapping a promoted app row opens
 * its store listing through openPlayStore.
 */
package com.sylanix.apps.bengal.history.india.view

import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.bengal.history.india.BookPreviewActivity
import com.sylanix.apps.bengal.history.india.BookReaderActivity
import com.sylanix.apps.bengal.history.india.R
import com.sylanix.apps.bengal.history.india.ReaderApplication
import com.sylanix.apps.bengal.history.india.data.AppData
import com.sylanix.apps.bengal.history.india.data.BookData
import com.sylanix.apps.bengal.history.india.data.CategoryData
import com.sylanix.apps.bengal.history.india.data.PagerData
import com.sylanix.apps.bengal.history.india.dialog.LoadingDialog
import com.sylanix.apps.bengal.history.india.dpToPixel
import com.sylanix.apps.bengal.history.india.httpGetJSON
import com.sylanix.apps.bengal.history.india.showImage
import org.json.JSONObject

class CategoryFragment : Fragment() {

    /**
     * Set in onCreate from the stored preference or the app's ads-removed flag, and forced to true
     * by hideRemoveAdBanner once the banner has been hidden.
     */
    var hideAdBanner: Boolean = false
    private lateinit var imageOptions: DisplayImageOptions
    /**
     * Index into the store's category list; newInstance also stores it under "INDEX" so onCreate
     * can read it back after recreation, when this field would start again at 0.
     */
    private var tabIndex : Int = 0
    private var category : CategoryData = CategoryData()
    private val imageLoader = ImageLoader.getInstance()
    /**
     * Lazy so the cast runs only on first use, which here is onCreate, after the fragment is
     * attached to an activity.
     */
    private val app by lazy { activity?.application as ReaderApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments win over saved state; when neither exists the tab index keeps its current
        // value.
        val args = arguments ?: savedInstanceState
        if(args != null)
            tabIndex = args.getInt("INDEX", tabIndex)
        category = app.storeData.getCategories()[tabIndex]
        // The loader is a process-wide singleton, so only the first fragment to get here
        // configures it; displayImage in the adapter needs it initialised.
        if(!imageLoader.isInited){
            imageLoader.init(ImageLoaderConfiguration.Builder(activity).build())
        }
        // Only the first page entry picks the failure placeholder, so the whole category is
        // treated as either an app list or a book list; this line needs the category to hold at
        // least one entry.
        val isApp : Boolean = category.getPageData()[0] is AppData
        imageOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .showImageOnFail(if(isApp) R.drawable.no_app else R.drawable.no_image).build()
        hideAdBanner = app.getAdsRemovedBannerPref() || app.adsRemoved
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view : View = inflater.inflate(R.layout.fragment_category, container, false)

        val title = app.storeData.getCategories()[tabIndex].title

        // the "More Apps" tab lists promoted apps fetched from the server
        if(title == "More Apps"){
            if(app.isDeviceOnline()){
                val loadingDialog = LoadingDialog(activity!!)
                loadingDialog.show()
                loadingDialog.setDialog(getString(R.string.please_wait_message), getString(R.string.check_new_books_message))
                // Posting defers the request until the current main-thread work, including this
                // onCreateView call, has finished.
                Handler(Looper.getMainLooper()).post {
                    httpGetJSON(activity!!, "https://cdn.books-app.example/books/store/promo_reader_en.json") { ok, code, body, _ ->
                        loadingDialog.dismiss()
                        if (ok && code == 200 && body != null) {
                            // Each section becomes a header row followed by one row per app, so a
                            // section A with two apps and a section B with one give five rows: A,
                            // app, app, B, app.
                            val apps = ArrayList<AppDataPromo>()
                            val sections = body.getJSONArray("sections")
                            val sectionCount = sections.length()
                            for (i in 0 until sectionCount) {
                                val section = sections.getJSONObject(i)

                                val sectionData = AppDataPromo()
                                sectionData.setSection(section.getString("title"))
                                apps.add(sectionData)

                                val appJSONArr = section.getJSONArray("apps")
                                val appCount = appJSONArr.length()
                                for (a in 0 until appCount) {
                                    val promo = AppDataPromo()
                                    promo.setApp(appJSONArr.getJSONObject(a))
                                    apps.add(promo)
                                }
                            }
                            // populateListView wraps its work in runOnUiThread, so this call does
                            // not depend on which thread runs the callback.
                            populateListView(apps, view)
                        }
                    }
                }
            }else{
                // When offline, the More Apps tab shows only the connection hint and sends no
                // request.
                val noInternetTxt : TextView = view.findViewById(R.id.fragment_category_check_connection_txt)
                noInternetTxt.visibility = View.VISIBLE
            }
        }else {
            val noInternetTxt: TextView = view.findViewById(R.id.fragment_category_check_connection_txt)
            noInternetTxt.visibility = View.GONE

            val listView: ListView = view.findViewById(R.id.fragment_category_store_list)
            listView.adapter = BookPreviewAdapter()

            // Positions map directly to page data indexes because BookPreviewAdapter draws its
            // rows from the same list in the same order.
            listView.setOnItemClickListener { _, _, position, _ ->
                val data: PagerData = category.getPageData()[position]
                if (data is BookData) {
                    // The chosen book is handed over through the application object so the
                    // launched activity can read it.
                    app.bookData = data
                    // Books already on the shelf open in the reader; all others open the preview
                    // screen.
                    val intent: Intent = if (app.getShelfBookIds().contains(data.id))
                        Intent(activity, BookReaderActivity::class.java)
                    else
                        Intent(activity, BookPreviewActivity::class.java)

                    // When a matching shelf entry exists, its stored values are copied into the
                    // intent; with no match the intent names only the target activity.
                    app.getShelfBooks().firstOrNull { it.bookId == data.id }?.apply {
                        setValuesToIntent(intent)
                    }

                    startActivity(intent)
                }
            }
        }

        return view
    }

    /**
     * One row of the promotion list: setSection makes a header that carries only a title, and
     * setApp fills an app row from a feed entry; isApp tells the adapter which layout and tap
     * behaviour to use.
     */
    internal class AppDataPromo{
        var isApp : Boolean = false
        var title : String = ""
        var subTitle : String = ""
        var id : String = ""
        var img : String = ""
        /**
         * Defaults to 10 for rows built without setApp; getView maps 10 and 9 to their own images
         * and any other value, such as 7, to the eight image.
         */
        var rating : Int = 10

        /**
         * getString and getInt throw JSONException when a key is missing, so an entry lacking any
         * of these five fields ends the loop in onCreateView before populateListView is reached.
         */
        fun setApp(appJSON: JSONObject){
            isApp = true
            title = appJSON.getString("title")
            subTitle = appJSON.getString("subtitle")
            id = appJSON.getString("id")
            img = appJSON.getString("img_url")
            rating = appJSON.getInt("rating")
        }

        fun setSection(title: String){
            isApp = false
            this.title = title
        }
    }

    /**
     * Holds a book row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var titleTextView: TextView
        lateinit var authorTextView: TextView
        lateinit var descTextView: TextView
        lateinit var readNowTextView: TextView
    }

    /**
     * Replaces the list's adapter with one that draws header and app rows; the work runs on the
     * activity's UI thread and is skipped if the fragment has no activity.
     */
    internal fun populateListView(apps: List<AppDataPromo>, fragmentView: View){
        activity?.runOnUiThread {
            val listView: ListView = fragmentView.findViewById(R.id.fragment_category_store_list)
            val adapter = object: BaseAdapter() {
                // With two view types the ListView recycles header and app rows separately, so a
                // convertView passed to getView has the layout that matches isApp.
                override fun getViewTypeCount(): Int {
                    return 2
                }

                // 1 marks an app row and 0 a header row; both must stay below getViewTypeCount.
                override fun getItemViewType(position: Int): Int {
                    return if(apps[position].isApp) 1 else 0
                }

                override fun getItem(position: Int): Any {
                    return apps[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getCount(): Int {
                    return apps.size
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val isApp = apps[position].isApp
                    val view : View = convertView ?: layoutInflater.inflate( if(isApp) R.layout.fragment_promo_app else R.layout.fragment_promo_title, null)
                    if(!isApp){
                        val promoTitle : TextView = view.findViewById(R.id.promoTitle)
                        promoTitle.text = apps[position].title
                    }else{
                        // The feed supplies only a file name, and the full image address is built
                        // by adding a fixed prefix.
                        val img = "https://cdn.books-app.example/promo/" + apps[position].img
                        showImage(activity!!, img, view.findViewById(R.id.fragment_promo_app_icon))
                        view.findViewById<TextView>(R.id.fragment_promo_app_title).text = apps[position].title
                        view.findViewById<TextView>(R.id.fragment_promo_app_subtitle).text = apps[position].subTitle
                        view.findViewById<ImageView>(R.id.fragment_promo_app_rating).setImageResource(if(apps[position].rating == 10) R.drawable.rating_ten else if(apps[position].rating == 9) R.drawable.rating_nine else R.drawable.rating_eight)
                    }

                    return view
                }
            }
            listView.adapter = adapter
            // Taps on header rows do nothing; app rows open the store listing for their id.
            listView.setOnItemClickListener { _, _, position, _ ->
                if (apps[position].isApp) openPlayStore(apps[position].id)
            }
        }
    }

    /**
     * Returns Unit when the fragment's view exists and the banner was hidden, and null when there
     * is no view yet, so the caller can tell whether it worked; in the null case the flag is left
     * unchanged.
     */
    fun hideRemoveAdBanner(): Unit? {
        val view = view
        if(view != null){
            hideAdBanner = true
            val banner = view.findViewById<RelativeLayout>(R.id.fragment_category_remove_ads_banner)
            banner.visibility = View.GONE
            return Unit
        }
        return null
    }

    /**
     * Tries the store app's details URI first and falls back to the web details page;
     * resolveActivity guards each start, so if neither can be handled nothing is launched.
     */
    fun openPlayStore(appId: String){
        activity!!.runOnUiThread {
            var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (intent.resolveActivity(activity!!.packageManager) != null) {
                startActivity(intent)
            }else {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appId"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (intent.resolveActivity(activity!!.packageManager) != null) {
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The adapter's own String list stays empty; getCount and getView read the category's page
     * data directly.
     */
    inner class BookPreviewAdapter : ArrayAdapter<String>(activity!!, R.layout.fragment_book_view){

        override fun getCount(): Int {
            return category.getPageData().size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row: View? = convertView
            val holder: ViewHolder
            if (row == null) {
                holder = ViewHolder()
                row = layoutInflater.inflate(R.layout.fragment_book_view, parent, false)
                holder.thumbnail = row!!.findViewById(R.id.fragment_book_thumbnail_img)
                holder.readNowTextView = row.findViewById(R.id.fragment_book_readNow_Txt)
                holder.titleTextView = row.findViewById(R.id.fragment_book_title_txt)
                holder.authorTextView = row.findViewById(R.id.fragment_book_author_txt)
                holder.descTextView = row.findViewById(R.id.fragment_book_desc_txt)
                row.tag = holder
            } else {
                holder = row.tag as ViewHolder
            }
            // Set on every bind because a recycled row keeps the visibility of the row it last
            // showed; the label appears only on the first tab.
            holder.readNowTextView.visibility =  if(tabIndex == 0) View.VISIBLE else View.GONE
            val book = category.getPageData()[position]
            holder.titleTextView.text = book.title
            holder.descTextView.text = book.desc
            // Default author text for entries that are not BookData; book rows overwrite it below.
            holder.authorTextView.text = "கவின் மாறன்"

            if(book is BookData){
                holder.authorTextView.text = book.author
                imageLoader.displayImage("https://cdn.books-app.example/books/store/english/"+book.id+".png", holder.thumbnail, imageOptions)
                // Book thumbnails are resized to 80 by 105 dp, converted to pixels for the current
                // display, and requestLayout applies the new size.
                holder.thumbnail.layoutParams.height = dpToPixel(activity!!, 105f)
                holder.thumbnail.layoutParams.width = dpToPixel(activity!!, 80f)
                holder.thumbnail.requestLayout()
            }
            return row
        }
    }

    companion object {
        /**
         * Use this instead of the constructor so the tab index is kept in the arguments bundle
         * that Android restores with the fragment.
         */
        fun newInstance(tabIndex: Int): CategoryFragment {
            val fragment = CategoryFragment()
            fragment.tabIndex = tabIndex
            val args = Bundle()
            args.putInt("INDEX", tabIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
