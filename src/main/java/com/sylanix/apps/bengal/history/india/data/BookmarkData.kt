/*
 * Turns a saved reading place, in either of the two "~" formats, into fields and then into the
 * extras the reader opens with. setData maps both formats onto one eight-field place, and
 * setValuesToIntent writes only those eight fields.
 */
package com.sylanix.apps.bengal.history.india.data

import android.content.Intent

/**
 * A saved reading place. Shelf entries hold
 * id~section~chapter~page~background~fontSize~fontFace~orientation; bookmarks hold
 * id~section~sectionTitle~chapter~chapterTitle~page~background~fontSize~fontFace~orientation~text,
 * where the text may itself hold "~".
 */
class BookmarkData {
    /**
     * These defaults stay whenever a field is missing or not a number.
     */
    var bookId = 0
    var sectionId = 1
    var chapterId = 1
    var pageId = 0
    var backgroundId = 1
    var fontSize = 2
    var fontFace = 0
    var orientation = false
    var sectionTitle = ""
    var chapterTitle = ""
    var content = ""

    fun setData(data: String) {
        val fields = data.split("~")
        // A bookmark has at least 11 fields, its text adding more when it holds "~"; a shelf entry
        // has 8.
        val isShelfEntry = fields.size < 11
        // A bookmark's id, section, chapter and page through orientation are picked out into the
        // shelf layout. For "4~2~Intro~3~Start~12~1~2~0~false~a~b" the place is
        // 4,2,3,12,1,2,0,false.
        val place = if (isShelfEntry) fields else listOf(fields[0], fields[1], fields[3]) + fields.subList(5, 10)
        bookId = place[0].toIntOrNull() ?: 0
        sectionId = place[1].toIntOrNull() ?: 1
        chapterId = place[2].toIntOrNull() ?: 1
        // getOrNull lets a short shelf string keep the defaults for the fields it lacks.
        pageId = place.getOrNull(3)?.toIntOrNull() ?: 0
        backgroundId = place.getOrNull(4)?.toIntOrNull() ?: 1
        fontSize = place.getOrNull(5)?.toIntOrNull() ?: 2
        fontFace = place.getOrNull(6)?.toIntOrNull() ?: 0
        // Only "true", in any letter case, gives true; a missing field gives false.
        orientation = place.getOrNull(7).toBoolean()
        if (!isShelfEntry) {
            sectionTitle = fields[2]
            chapterTitle = fields[4]
            // The text is joined back with "~", so the example above gives "a~b".
            content = fields.subList(10, fields.size).joinToString("~")
        }
    }

    /**
     * The extras that BookReaderActivity reads to open this place.
     */
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("BookId", bookId)
        intent.putExtra("SectionId", sectionId)
        intent.putExtra("ChapterId", chapterId)
        intent.putExtra("PageId", pageId)
        intent.putExtra("BackgroundId", backgroundId)
        intent.putExtra("FontSize", fontSize)
        intent.putExtra("FontFace", fontFace)
        intent.putExtra("ScreenOrientation", orientation)
    }
}
