package com.sylanix.apps.bengal.history.india.data

/**
 * The store as loaded from store-be.json: its version and its tabs.
 */
class StoreData {
    private var version = 0
    private val categories = mutableListOf<CategoryData>()

    fun setVersion(version: Int) {
        this.version = version
    }

    fun getCategories(): MutableList<CategoryData> {
        return categories
    }
}
