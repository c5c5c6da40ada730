/*
 * Base tag type whose script each subclass fills from one of its own fields.
 */
package com.sylanix.apps.bengal.history.india.reader.data

open class BMLTag(var script: String)
