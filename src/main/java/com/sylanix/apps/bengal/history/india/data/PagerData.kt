package com.sylanix.apps.bengal.history.india.data

import org.json.JSONObject

/**
 * One entry of a store tab: a category, a book or a promoted app.
 */
open class PagerData(var title: String = "", var desc: String = "") {
    open fun set(jsonObject: JSONObject) {
        title = jsonObject.getString("title")
        desc = jsonObject.optString("desc")
    }
}
