/*
 * After the device boots, decides from the days since the reader was last opened whether to
 * restart the hourly notification alarm or to switch the notification receivers off. Either way,
 * control passes to NotificationReceiver, which the alarm schedules, or which the application
 * object disables.
 */
package com.sylanix.apps.bengal.history.india.notif

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import com.sylanix.apps.bengal.history.india.ReaderApplication

class BootReceiver : BroadcastReceiver() {
    private var app: ReaderApplication? = null
    private var context: Context? = null
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent!!.action == Intent.ACTION_BOOT_COMPLETED) {
            this.context = context
            app = context?.applicationContext as? ReaderApplication
            // Without a ReaderApplication, MAX_VALUE makes the check below fail, and the safe call
            // on app in the else branch then does nothing.
            val daysSinceLastOpened = app?.getNoOfDaysSinceLastOpened() ?: Integer.MAX_VALUE
            if (daysSinceLastOpened <= 2) {
                startNotificationReceiver(context!!)
            } else {
                app?.disableNotificationReceivers(context)
            }
        }

    }

    private fun startNotificationReceiver(context: Context) {
        val intent = Intent(context, NotificationReceiver::class.java)
        // FLAG_NO_CREATE returns null when no matching broadcast is pending, so the alarm is set
        // up only when none exists yet.
        val sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE)
        if (sender == null) {
            val receiver = ComponentName(context, NotificationReceiver::class.java)
            // Enables the receiver so that the alarm's broadcasts can reach it; DONT_KILL_APP
            // keeps the running app alive.
            context.packageManager.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
            // The first delivery is due at once, then roughly hourly, and it wakes the device if
            // it is asleep.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, pendingIntent)
        }
    }
}
