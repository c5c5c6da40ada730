/*
 * Drawable item that places a bitmap at the inherited colour and position.
 */
package com.sylanix.apps.bengal.history.india.reader.data

import android.graphics.Bitmap

class ImageElement(val image: Bitmap, color: Int, pointX: Float, pointY: Float): Element(color, pointX, pointY) {
}
