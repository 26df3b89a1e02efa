// Stand-in for the host (data-frame viewer of the big-data tools): called members only.
package com.intellij.bigdatatools.visualization.dataframe.columns

/** A column of a data frame: its values by row index, null where the cell is empty. */
open class Column<T>(private val values: List<T?>) {
  val size: Int get() = values.size
  fun isNull(index: Int): Boolean = values[index] == null
  operator fun get(index: Int): T? = values[index]
}
