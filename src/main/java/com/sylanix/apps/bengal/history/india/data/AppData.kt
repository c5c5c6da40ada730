/*
 * Extends the shared pager fields with an app id and image address read from JSON.
 */
package com.sylanix.apps.bengal.history.india.data

import org.json.JSONObject

data class AppData(
        var appId: String = "",
        var appImgURL: String = ""
) : PagerData() {
    override fun set(jsonObject: JSONObject) {
        super.set(jsonObject)
        appId = jsonObject.getString("app_id")
        appImgURL = jsonObject.getString("img")
    }
}
