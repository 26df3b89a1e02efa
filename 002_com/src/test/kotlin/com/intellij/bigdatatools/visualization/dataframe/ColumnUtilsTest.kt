/*
 * Pins down ColumnUtils.isColumnOrdered on numeric columns: the first pair sets the direction,
 * later pairs must keep it, a single value counts as ordered, and nulls are skipped.
 */
package com.intellij.bigdatatools.visualization.dataframe

import com.intellij.bigdatatools.visualization.dataframe.columns.Column
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ColumnUtilsTest {
  private fun ordered(vararg values: Number?) = ColumnUtils.isColumnOrdered(Column(values.toList()))

  @Test
  fun `a column keeps the direction of its first pair`() {
    assertEquals(true, ordered(1, 2, 2, 5))
    assertEquals(true, ordered(5.0, 3.5, 1))
    assertEquals(false, ordered(1, 3, 2))
    // Repeats pass after a rise (1, 2, 2, 5) but not after a fall.
    assertEquals(false, ordered(3, 2, 2))
    assertEquals(true, ordered(7))
  }

  @Test
  fun `empty cells are skipped`() {
    assertEquals(true, ordered(null, 1, null, 4, null, 9))
    assertEquals(false, ordered(4, null, 1, null, 2))
  }
}
