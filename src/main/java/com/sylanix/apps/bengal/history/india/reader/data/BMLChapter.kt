/*
 * Chapter tag whose script is its id as text (7 gives "7"), holding nested content tags.
 */
package com.sylanix.apps.bengal.history.india.reader.data

data class BMLChapter(val id: Int, var title: String = "", var description: String = "", var pageHeading: String = ""): BMLTag("$id") {
    val contents = mutableListOf<BMLTag>()

}
