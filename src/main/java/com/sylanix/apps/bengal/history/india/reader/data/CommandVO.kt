/*
 * Single page command that pairs its type with the script text it carries.
 */
package com.sylanix.apps.bengal.history.india.reader.data

import com.sylanix.apps.bengal.history.india.CommandType

data class CommandVO(var type: CommandType, var script: String)
