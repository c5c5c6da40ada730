/*
 * Holds one store book's fields filled from a JSON object and tests it against a search word. set
 * lets PagerData read its own keys first, then reads this class's keys, and any missing key makes
 * org.json throw.
 */
package com.sylanix.apps.bengal.history.india.data

import com.sylanix.apps.bengal.history.india.getStringArray

import java.util.Locale

import org.json.JSONObject

data class BookData(
        var id: Int = 0,
        var downloadSize: Int = 0,
        var published: String = "",
        var price: String = "",
        var author: String = "",
        var tags: Array<String> = emptyArray(),
        var comments: Array<String> = emptyArray()
) : PagerData() {
    override fun set(jsonObject: JSONObject) {
        super.set(jsonObject)
        id = jsonObject.getInt("id")
        downloadSize = jsonObject.getInt("size")
        published = jsonObject.getString("published")
        price = jsonObject.getString("price")
        author = jsonObject.getString("author")
        tags = getStringArray(jsonObject, "tags")
        comments = getStringArray(jsonObject, "comments")
    }

    /**
     * Case-insensitive substring match over title, description, tags and comments. Tags are joined
     * with spaces, so "ent ind" matches tags "ancient" and "india". An empty word matches every
     * book.
     */
    fun hasKeyword(word: String): Boolean {
        val s = word.lowercase(Locale.getDefault())
        return (title.lowercase(Locale.getDefault()).contains(s) ||
                desc.lowercase(Locale.getDefault()).contains(s) ||
                tags.joinToString(" ").lowercase(Locale.getDefault()).contains(s) ||
                comments.joinToString(" ").lowercase(Locale.getDefault()).contains(s))
    }
}
