/*
 * Paragraph tag whose text doubles as its tag script.
 */
package com.sylanix.apps.bengal.history.india.reader.data

data class BMLPara(var paraText: String): BMLTag(paraText)
