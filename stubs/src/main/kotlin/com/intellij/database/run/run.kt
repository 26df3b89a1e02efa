// Stand-in for the host (database plug-in core, result grid): called members only.
package com.intellij.database.run

/** Cell values that stand for something other than data. */
enum class ReservedCellValue { NULL }
