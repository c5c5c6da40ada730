/*
 * Stand-in for Firebase Analytics, which needs Google's servers: it records the logged events.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val events = mutableListOf<String>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(name)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
