/*
 * Holds what one page needs to draw and hands it to the rendering engine in onDraw; nothing is
 * drawn until both an engine and a page are set.
 */
package com.sylanix.apps.bengal.history.india.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.bengal.history.india.reader.data.PageVO
import com.sylanix.apps.bengal.history.india.reader.utils.RenderingEngine

/**
 * One page of the reader, drawn by the rendering engine with its "page n of total" line.
 */
class PaperView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var engine: RenderingEngine? = null
    private var page: PageVO? = null
    private var totalPages = 0
    private var pageIndex = 0

    fun setEngine(engine: RenderingEngine) {
        this.engine = engine
    }

    fun setTotalPages(totalPages: Int) {
        this.totalPages = totalPages
    }

    fun setPageIndex(pageIndex: Int) {
        this.pageIndex = pageIndex
    }

    /**
     * Only this setter redraws, so set the engine, page index and total first; otherwise the
     * footer can be drawn with stale numbers until the next invalidate.
     */
    fun setPage(page: PageVO) {
        this.page = page
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val page = this.page ?: return
        engine?.render(canvas, page, pageIndex, totalPages)
    }
}
