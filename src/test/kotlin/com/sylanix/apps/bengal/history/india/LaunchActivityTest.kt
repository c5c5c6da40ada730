/*
 * Checks a first start of the home screen: toolbar title, five tabs, the bundled book on the shelf
 * and each store tab's rows built from the bundled store-be.json asset. It also checks what
 * starting sets up: the course images dialog, one hourly alarm, and the messaging token and topic.
 */
package com.sylanix.apps.bengal.history.india

import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.sylanix.apps.bengal.history.india.view.CategoryFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.AlarmManager

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Test
    fun firstStartShowsTheStoreTabsWithTheBundledBookOnTheShelf() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idleUntil("tabs") { activity.findViewById<TabLayout>(R.id.tabLayout).tabCount > 0 }

        assertEquals("Home", activity.findViewById<Toolbar>(R.id.book_launch_toolbar).title)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertEquals(listOf("Your Library", "Ancient Bengal", "Medieval Bengal", "Modern Bengal", "More Apps"), titles)

        // Fragment views come after the tabs, so all five lists are awaited before rows are read.
        idleUntil("lists") { activity.supportFragmentManager.fragments.filterIsInstance<CategoryFragment>().count { it.view != null } == 5 }
        assertEquals(listOf("A Short History of Bengal"), rows(activity, 0, R.id.fragment_book_title_txt))
        val store = JSONObject(app.assets.open("store-be.json").bufferedReader().readText())
        val books = store.getJSONArray("Books").let { array -> (0 until array.length()).map { array.getJSONObject(it) }.associateBy { it.getInt("id") } }
        // Tabs 1 to 3 show categories 0 to 2 of the asset, in the order of each category's
        // book_ids; tab 0 is the shelf.
        for (tab in 1..3) {
            val ids = store.getJSONArray("Categories").getJSONObject(tab - 1).getJSONArray("book_ids")
            val expected = (0 until ids.length()).map { books.getValue(ids.getInt(it)) }
            assertEquals(expected.map { it.getString("title") }, rows(activity, tab, R.id.fragment_book_title_txt))
            assertEquals(expected.map { it.getString("author") }, rows(activity, tab, R.id.fragment_book_author_txt))
            assertEquals(expected.map { it.getString("desc") }, rows(activity, tab, R.id.fragment_book_desc_txt))
        }

        assertNotNull(dialogTitled("Course Content Images"))
        // single() fails unless exactly one alarm is scheduled, and that alarm must repeat hourly.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.single().interval)
        // The token arrives later, so it is polled before the topic subscription is checked.
        idleUntil("token") { app.getFCMDeviceToken().isNotEmpty() }
        assertTrue(FirebaseMessaging.getInstance().topics.contains("IndianHistoryBengali"))
    }
}
