/*
 * Chapter made up of an ordered, growable list of pages.
 */
package com.sylanix.apps.bengal.history.india.reader.data

class ChapterVO {
    val pages = mutableListOf<PageVO>()
}
