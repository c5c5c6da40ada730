/*
 * Heading tag whose header text also serves as its tag script.
 */
package com.sylanix.apps.bengal.history.india.reader.data

data class BMLHeader(var header: String): BMLTag(header)
