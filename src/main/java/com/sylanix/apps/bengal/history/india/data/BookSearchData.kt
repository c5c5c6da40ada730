package com.sylanix.apps.bengal.history.india.data

/**
 * One in-book search hit: the first matching line of a chapter.
 */
data class BookSearchData(
    val sectionTitle: String,
    val chapterTitle: String,
    val lineContent: String,
    val sectionIndex: Int,
    val chapterIndex: Int
)
