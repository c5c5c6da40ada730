/*
 * Paragraph tag for a new line, with the same shape as BMLPara but a separate type.
 */
package com.sylanix.apps.bengal.history.india.reader.data

data class BMLParaNewLine(var paraText: String): BMLTag(paraText)
