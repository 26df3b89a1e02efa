/*
 * Tests whether a numeric column is monotonic, skipping nulls and comparing each non-null value
 * with the previous non-null one.
 */
package com.intellij.bigdatatools.visualization.dataframe

import com.intellij.bigdatatools.visualization.dataframe.columns.Column

class ColumnUtils {
  companion object {
    /** Checks whether the non-null values of the column keep the direction set by the first pair. */
    fun isColumnOrdered(column: Column<Number>): Boolean {
      if (column.size < 2) return true
      // -1 means no non-null index has been seen yet.
      var prev = -1
      var order: Boolean? = null
      for (i in 0 until column.size) {
        if (column.isNull(i)) continue
        if (prev == -1) {
          prev = i
          continue
        }
        val prevValue = column[prev]?.toDouble() ?: continue
        val currentValue = column[i]?.toDouble() ?: continue
        // Ties count as ascending, so 3, 3, 2 returns false.
        if (order == null) order = prevValue <= currentValue
        else {
          if (order != prevValue <= currentValue) return false
        }
        prev = i
      }
      return true
    }
  }

}
