/*
 * Drawable item that places text of a given size at a position.
 */
package com.sylanix.apps.bengal.history.india.reader.data

class TextElement(val text: String, val textSize: Float, color: Int, pointX: Float, pointY: Float): Element(color, pointX, pointY) {
}
