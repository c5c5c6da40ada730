package com.sylanix.apps.bengal.history.india.reader.utils

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.graphics.Paint
import com.sylanix.apps.bengal.history.india.CommandType
import com.sylanix.apps.bengal.history.india.reader.data.BMLChapter
import com.sylanix.apps.bengal.history.india.reader.data.BMLHeader
import com.sylanix.apps.bengal.history.india.reader.data.BMLImg
import com.sylanix.apps.bengal.history.india.reader.data.BMLPara
import com.sylanix.apps.bengal.history.india.reader.data.BMLParaNewLine
import com.sylanix.apps.bengal.history.india.reader.data.ChapterVO
import com.sylanix.apps.bengal.history.india.reader.data.PageVO
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads one chapter of a section file (BML) and lays it out into pages of line commands.
 * BML lines: "~~chapter~~<n>" starts chapter n, "~~heading~~", "~~title~~", "~~desc~~",
 * "~~header~~<text>" and "~~img~~<file>~~<copyright>" are tags, every other non-empty line is
 * text; a blank line ends a paragraph and a text line right under another starts a new line of
 * the same paragraph.
 */
class BookParser(private val fileName: String, private val basePath: String, private val assets: AssetManager) {

    fun loadChapter(
        isAsset: Boolean, chapterId: Int, paint: Paint, width: Float, height: Float,
        pageHeadingFontSize: Float, titleFontSize: Float, headerFontSize: Float, fontSize: Float,
        lineSpacing: Float
    ): ChapterVO? {
        val bmlChapter = try {
            readChapter(if (isAsset) assets.open(fileName) else FileInputStream(fileName), chapterId)
        } catch (e: IOException) {
            null
        } ?: return null

        val chapter = ChapterVO()
        var page = PageVO()
        var y = 0f
        fun add(type: CommandType, script: String, advance: Float) {
            if (y + advance > height && page.commands.isNotEmpty()) {
                chapter.pages.add(page)
                page = PageVO()
                y = 0f
            }
            // a gap is not carried to the top of a new page
            if (type == CommandType.NewLine && page.commands.isEmpty()) return
            page.addCommand(script, type)
            y += advance
        }
        fun addText(type: CommandType, text: String) {
            val size = textSizeOf(type, pageHeadingFontSize, titleFontSize, headerFontSize, fontSize)
            paint.textSize = size
            for (line in wrap(paint, text, width)) add(type, line, size + lineSpacing)
        }

        addText(CommandType.ChapterPageHeading, bmlChapter.pageHeading)
        addText(CommandType.ChapterTitle, bmlChapter.title)
        addText(CommandType.ChapterDesc, bmlChapter.description)
        for (tag in bmlChapter.contents) {
            when (tag) {
                is BMLHeader -> {
                    add(CommandType.NewLine, "", lineSpacing)
                    addText(CommandType.Header1, tag.header)
                }
                is BMLPara -> {
                    add(CommandType.NewLine, "", lineSpacing)
                    addText(CommandType.Paragraph, tag.paraText)
                }
                is BMLParaNewLine -> addText(CommandType.Paragraph, tag.paraText)
                is BMLImg -> {
                    val path = basePath + tag.imgUrl
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    if (File(path).exists()) BitmapFactory.decodeFile(path, options)
                    // an image that is not downloaded is left out with its copyright line
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        add(CommandType.Image, path, fitImage(options.outWidth, options.outHeight, width).second + lineSpacing)
                        addText(CommandType.ImageCR, tag.copyRightReference)
                    }
                }
            }
        }
        if (page.commands.isNotEmpty()) chapter.pages.add(page)
        return chapter
    }

    private fun readChapter(stream: InputStream, chapterId: Int): BMLChapter? {
        var chapter: BMLChapter? = null
        var previousIsText = false
        stream.bufferedReader().useLines { lines ->
            for (line in lines) {
                if (line.startsWith("~~chapter~~")) {
                    if (chapter != null) break
                    val id = line.split("~~")[2].trim().toIntOrNull()
                    if (id == chapterId) chapter = BMLChapter(id)
                    previousIsText = false
                    continue
                }
                val current = chapter ?: continue
                if (line.startsWith("~~")) {
                    val parts = line.split("~~")
                    val value = parts.getOrElse(2) { "" }.trim()
                    when (parts[1]) {
                        "heading" -> current.pageHeading = value
                        "title" -> current.title = value
                        "desc" -> current.description = value
                        "header" -> current.contents.add(BMLHeader(value))
                        "img" -> current.contents.add(BMLImg(value, parts.getOrElse(3) { "" }.trim()))
                    }
                    previousIsText = false
                } else if (line.isBlank()) {
                    previousIsText = false
                } else {
                    current.contents.add(if (previousIsText) BMLParaNewLine(line.trim()) else BMLPara(line.trim()))
                    previousIsText = true
                }
            }
        }
        return chapter
    }

    /**
     * Breaks text into lines no wider than the width, at spaces; a word wider than the width
     * stands alone. Every line keeps its trailing space, so a page's lines join into text.
     */
    private fun wrap(paint: Paint, text: String, width: Float): List<String> {
        val lines = mutableListOf<String>()
        var line = ""
        for (word in text.split(" ").filter { it.isNotEmpty() }) {
            if (line.isNotEmpty() && paint.measureText(line + word) > width) {
                lines.add(line)
                line = ""
            }
            line += "$word "
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }
}

internal fun textSizeOf(type: CommandType, pageHeadingFontSize: Float, titleFontSize: Float, headerFontSize: Float, fontSize: Float): Float {
    return when (type) {
        CommandType.ChapterTitle -> titleFontSize
        CommandType.ChapterPageHeading, CommandType.ImageCR -> pageHeadingFontSize
        CommandType.Header1, CommandType.Header2, CommandType.Header3 -> headerFontSize
        else -> fontSize
    }
}

/**
 * The drawn size of an image: no wider than the text and no taller than three quarters of it.
 */
internal fun fitImage(width: Int, height: Int, maxWidth: Float): Pair<Float, Float> {
    val scale = minOf(1f, maxWidth / width, maxWidth * 0.75f / height)
    return Pair(width * scale, height * scale)
}
