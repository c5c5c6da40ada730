/*
 * Enumerates ten command kinds, from chapter titles and headers to images and line breaks.
 */
package com.sylanix.apps.bengal.history.india

enum class CommandType {
    ChapterTitle,
    ChapterPageHeading,
    ChapterDesc,
    Paragraph,
    Header1,
    Header2,
    Header3,
    Image,
    ImageCR,
    NewLine
}
