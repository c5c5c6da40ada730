package com.sylanix.apps.bengal.history.india

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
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
    val end = System.currentTimeMillis() + 20000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

fun setOffline() {
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
}

val latestDialog: Dialog? get() = ShadowDialog.getLatestDialog()

/** The shown dialog with this title. */
fun dialogTitled(title: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
    it.isShowing && it.findViewById<TextView>(R.id.titleDialogTxt)?.text?.toString() == title
}

fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Dialog.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
