/*
 * Launches LaunchActivity under Robolectric and prints the home screen's toolbar title, its tab
 * names and every row of the tab on show. The tabs and the store list fill in from posted
 * main-thread work, so the test idles the main looper until both exist before it reads any view.
 */
package com.sylanix.apps.bengal.history.india

import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would, under Robolectric, and prints what the home screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val home = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout)
        // Each idle() runs the tasks queued so far; the loop ends once a tab exists and the store
        // list has an adapter.
        while (tabs.tabCount == 0 || home.findViewById<ListView>(R.id.fragment_category_store_list)?.adapter == null) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Toolbar: " + home.findViewById<Toolbar>(R.id.book_launch_toolbar).title)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        // The pager's current item index doubles as the tab index, so the printed name is that of
        // the page on show.
        val shown = tabs.getTabAt(home.findViewById<ViewPager2>(R.id.book_launch_viewpager).currentItem)!!.text
        println("Rows of \"$shown\":")
        val list = home.findViewById<ListView>(R.id.fragment_category_store_list)
        for (i in 0 until list.adapter.count) {
            // A null convertView makes the adapter build a fresh row, which is then read through
            // its text views.
            val row = list.adapter.getView(i, null, list)
            val text = { id: Int -> row.findViewById<TextView>(id).text }
            println("  ${text(R.id.fragment_book_title_txt)} by ${text(R.id.fragment_book_author_txt)}: ${text(R.id.fragment_book_desc_txt)}")
        }
    }
}
