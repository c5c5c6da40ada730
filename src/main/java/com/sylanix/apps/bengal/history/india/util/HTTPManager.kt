/*
 * Performs GET requests on a shared thread pool and hands the results to the main looper. getText
 * reads the body only for code 200. getJSON wraps getText and parses the text, so both handlers
 * run on the main thread.
 */
package com.sylanix.apps.bengal.history.india.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sylanix.apps.bengal.history.india.log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * GET requests off the main thread; the handler gets (success, HTTP code, body) on the main
 * thread. Success means code 200 with a body of the asked kind.
 */
object HTTPManager {
    /**
     * A cached pool makes threads as requests need them and reuses idle ones.
     */
    private val executor = Executors.newCachedThreadPool()

    fun getText(context: Context, url: String, handler: (Boolean, Int, String?) -> Unit) {
        executor.execute {
            var code = 0
            var text: String? = null
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // Reading responseCode is what sends the request.
                code = connection.responseCode
                // For other codes the text stays null, so the handler gets failure with the real
                // code.
                if (code == 200) text = connection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                // When the connection fails before any answer, the code stays 0.
                log("GET $url failed: $e")
            }
            // Success means only that text was read, so an empty 200 body counts as success.
            Handler(Looper.getMainLooper()).post { handler(text != null, code, text) }
        }
    }

    fun getJSON(context: Context, url: String, handler: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) {
        getText(context, url) { success, code, text ->
            val json = try {
                // nextValue can also give a string or a number; a body of "42" yields an Integer,
                // which counts as failure below.
                text?.let { JSONTokener(it).nextValue() }
            } catch (e: JSONException) {
                null
            }
            // On success exactly one of the two JSON arguments is non-null.
            handler(success && (json is JSONObject || json is JSONArray), code, json as? JSONObject, json as? JSONArray)
        }
    }
}
