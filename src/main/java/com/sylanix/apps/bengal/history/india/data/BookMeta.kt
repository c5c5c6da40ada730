package com.sylanix.apps.bengal.history.india.data

import com.sylanix.apps.bengal.history.india.getStringArray
import org.json.JSONObject

/**
 * A book's table of contents, read from <id>.json: sections numbered from 1, each with its
 * chapter titles in order.
 */
class BookMeta(val id: Int) {
    var title = ""
    val sections = mutableListOf<Section>()

    class Section(val id: Int, val title: String, val chapters: List<String>)

    fun setContent(jsonObject: JSONObject) {
        title = jsonObject.getString("title")
        sections.clear()
        val sectionArray = jsonObject.getJSONArray("sections")
        for (i in 0 until sectionArray.length()) {
            val section = sectionArray.getJSONObject(i)
            sections.add(Section(section.getInt("id"), section.getString("title"),
                getStringArray(section, "chapters").toList()))
        }
    }
}
