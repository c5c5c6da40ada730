package com.sylanix.apps.bengal.history.india.data

/**
 * A store tab and the entries it lists, in store order.
 */
class CategoryData(title: String = "") : PagerData(title) {
    private val pageData = mutableListOf<PagerData>()

    fun getPageData(): MutableList<PagerData> {
        return pageData
    }
}
