package com.sylanix.apps.bengal.history.india

import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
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

        idleUntil("shelf list") { activity.findViewById<ListView>(R.id.fragment_category_store_list)?.adapter != null }
        val list = activity.findViewById<ListView>(R.id.fragment_category_store_list)
        val row = list.adapter.getView(0, null, list)
        assertEquals("A Short History of Bengal", row.findViewById<TextView>(R.id.fragment_book_title_txt).text)

        assertNotNull(dialogTitled("Course Content Images"))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.single().interval)
        idleUntil("token") { app.getFCMDeviceToken().isNotEmpty() }
        assertTrue(FirebaseMessaging.getInstance().topics.contains("IndianHistoryBengali"))
    }
}
