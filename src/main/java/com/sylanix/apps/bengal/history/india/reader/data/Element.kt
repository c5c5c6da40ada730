/*
 * Base drawable item with a colour and an x/y position.
 */
package com.sylanix.apps.bengal.history.india.reader.data

open class Element(val color: Int, val pointX: Float, val pointY: Float)
