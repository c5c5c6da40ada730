/*
 * Shared helpers for the Robolectric tests: the application and its preferences, polling of the
 * main looper, lookups of home tabs, list rows and shown dialogs, and switches that make the
 * network or the content server fail. Lookups read views as they are, so callers idle the looper
 * first, as idleUntil and startHome do.
 */
package com.sylanix.apps.bengal.history.india

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.ImageButton
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.bengal.history.india.view.CategoryFragment
import org.robolectric.Robolectric
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app get() = RuntimeEnvironment.getApplication() as ReaderApplication

val pref get() = app.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

/** Runs the main looper until the condition holds; downloads and requests finish on their own threads. */
fun idleUntil(what: String = "condition", condition: () -> Boolean) {
    // Allows 20 seconds of wall time in all; the condition is checked right after each idle, so
    // results just posted are seen.
    val end = System.currentTimeMillis() + 20000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** The home screen once its tabs and their lists are up. */
fun startHome(intent: Intent = Intent()): LaunchActivity {
    val home = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
    // Done only when every tab has a CategoryFragment with a view, because lists are read from
    // those views.
    idleUntil("tabs") {
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout).tabCount
        tabs > 0 && home.supportFragmentManager.fragments.filterIsInstance<CategoryFragment>().count { it.view != null } == tabs
    }
    return home
}

/**
 * Matches the fragment by its INDEX argument, not its place in the fragment manager; first throws
 * if none matches.
 */
fun tabView(home: LaunchActivity, index: Int): View = home.supportFragmentManager.fragments
    .filterIsInstance<CategoryFragment>().first { it.requireArguments().getInt("INDEX") == index }.requireView()

fun tabList(home: LaunchActivity, index: Int): ListView = tabView(home, index).findViewById(R.id.fragment_category_store_list)

/**
 * Builds a fresh row view from the adapter, so rows not on screen can be read too.
 */
fun rowText(list: ListView, position: Int, id: Int): String =
    list.adapter.getView(position, null, list).findViewById<TextView>(id).text.toString()

fun rows(home: LaunchActivity, tab: Int, id: Int): List<String> {
    val list = tabList(home, tab)
    return (0 until list.adapter.count).map { rowText(list, it, id) }
}

/** Taps the toolbar's back arrow, its navigation button. */
fun tapBackArrow(toolbar: Toolbar) = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()

/** An app that opens store links, as the store app does on a phone. */
fun installStoreApp(uri: String) {
    val info = ResolveInfo()
    info.activityInfo = ActivityInfo()
    info.activityInfo.packageName = "com.android.vending"
    info.activityInfo.name = "Store"
    // Only a view intent with exactly this uri resolves to the registered activity.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info)
}

/** While it runs, the content server stand-in answers as a server that is down. */
fun whileServerDown(block: () -> Unit) {
    // The finally clears the property even if the block fails, so later steps and tests reach a
    // working server.
    System.setProperty("stubs.server.down", "true")
    try {
        block()
    } finally {
        System.clearProperty("stubs.server.down")
    }
}

fun setOffline() {
    // With no active network info the app sees itself as offline.
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
}

val latestDialog: Dialog? get() = ShadowDialog.getLatestDialog()

/** The shown dialog with this title. */
fun dialogTitled(title: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
    // Counts only dialogs still showing whose titleDialogTxt matches; the latest match wins.
    it.isShowing && it.findViewById<TextView>(R.id.titleDialogTxt)?.text?.toString() == title
}

fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Dialog.click(id: Int) {
    findViewById<View>(id).performClick()
    // Idles after the click so whatever it posts has run before the next check.
    shadowOf(Looper.getMainLooper()).idle()
}
