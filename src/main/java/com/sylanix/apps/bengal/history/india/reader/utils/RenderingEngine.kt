/*
 * render lays a page out once, turning its commands into positioned text and image elements stored
 * in the page, and then draws those elements. Later renders of that page reuse the stored
 * elements. So setFontColor and the canvas height affect only pages whose element list is still
 * empty. Sizes come from textSizeOf and fitImage, the same helpers the parser paginates with.
 */
package com.sylanix.apps.bengal.history.india.reader.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import com.sylanix.apps.bengal.history.india.CommandType
import com.sylanix.apps.bengal.history.india.reader.data.ImageElement
import com.sylanix.apps.bengal.history.india.reader.data.PageVO
import com.sylanix.apps.bengal.history.india.reader.data.TextElement

/**
 * Draws a page's commands line by line, with the sizes and spacing that BookParser laid them out
 * with. The drawn elements are kept in the page, so a page is laid out again only after
 * setLayout clears them for new colours.
 */
class RenderingEngine(
    private val paint: Paint,
    private val lineSpacing: Float,
    private val titleFontSize: Float,
    private val headerFontSize: Float,
    private val fontSize: Float,
    private val pageHeadingFontSize: Float,
    private val textWidth: Float,
    private var fontColor: Int,
    private var secondaryColor: Int,
    private val leftMargin: Float,
    private val topMargin: Float,
    private val showPageNumber: Boolean
) {

    /**
     * Pages that already hold elements keep the colours they were laid out with.
     */
    fun setFontColor(fontColor: Int, secondaryColor: Int) {
        this.fontColor = fontColor
        this.secondaryColor = secondaryColor
    }

    fun render(canvas: Canvas, page: PageVO, pageIndex: Int, totalPages: Int) {
        if (page.graphicElements.isEmpty()) {
            // The canvas height is used only to place the page number, and the first canvas a page
            // is drawn on fixes it.
            layout(page, canvas.height.toFloat(), pageIndex, totalPages)
        }
        for (element in page.graphicElements) {
            // Every element carries its own colour, set on the shared paint before it is drawn.
            paint.color = element.color
            if (element is TextElement) {
                paint.textSize = element.textSize
                // pointY is the text baseline.
                canvas.drawText(element.text, element.pointX, element.pointY, paint)
            } else if (element is ImageElement) {
                canvas.drawBitmap(element.image, element.pointX, element.pointY, paint)
            }
        }
    }

    private fun layout(page: PageVO, height: Float, pageIndex: Int, totalPages: Int) {
        // y is the top of the next line, starting at the top margin.
        var y = topMargin
        for (command in page.commands) {
            val color = when (command.type) {
                CommandType.ChapterPageHeading, CommandType.ChapterDesc, CommandType.ImageCR -> secondaryColor
                else -> fontColor
            }
            when (command.type) {
                // A gap adds space but no element.
                CommandType.NewLine -> y += lineSpacing
                CommandType.Image -> {
                    // An image that fails to decode is skipped without moving y, so the lines
                    // after it close up.
                    val bitmap = BitmapFactory.decodeFile(command.script) ?: continue
                    // fitImage matches the parser's fit: 800x600 in a text width of 400 scales by
                    // min(1, 0.5, 300/600) = 0.5, giving 400x300.
                    val size = fitImage(bitmap.width, bitmap.height, textWidth)
                    // Sizes are kept at one pixel or more, because createScaledBitmap rejects a
                    // width or height of zero.
                    val image = Bitmap.createScaledBitmap(bitmap, size.first.toInt().coerceAtLeast(1), size.second.toInt().coerceAtLeast(1), true)
                    // The image is centred within the text width.
                    page.graphicElements.add(ImageElement(image, color, leftMargin + (textWidth - size.first) / 2, y))
                    y += size.second + lineSpacing
                }
                else -> {
                    val size = textSizeOf(command.type, pageHeadingFontSize, titleFontSize, headerFontSize, fontSize)
                    // Drawing at y + size puts the top of the text near y.
                    page.graphicElements.add(TextElement(command.script, size, color, leftMargin, y + size))
                    y += size + lineSpacing
                }
            }
        }
        if (showPageNumber) {
            // The label uses the indices as given, e.g. "3 of 10", half a heading size above the
            // bottom edge.
            page.graphicElements.add(TextElement("$pageIndex of $totalPages", pageHeadingFontSize, secondaryColor,
                leftMargin, height - pageHeadingFontSize * 0.5f))
        }
    }
}
