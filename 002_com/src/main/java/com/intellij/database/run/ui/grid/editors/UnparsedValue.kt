package com.intellij.database.run.ui.grid.editors

/** Text typed into a cell that could not be parsed into a value. */
class UnparsedValue(val text: String, val error: ParsingError?) {
  /** Why the text was not parsed, and where in it. */
  class ParsingError(val message: String, val offset: Int)
}
