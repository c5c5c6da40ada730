/*
 * Page holding commands and graphic elements; addCommand takes text before type, the reverse of
 * CommandVO's constructor order.
 */
package com.sylanix.apps.bengal.history.india.reader.data

import com.sylanix.apps.bengal.history.india.CommandType

class PageVO {
    val commands = mutableListOf<CommandVO>()
    val graphicElements = mutableListOf<Element>()

    fun addCommand(text: String, type: CommandType) {
        commands.add(CommandVO(type, text))
    }
}
