package com.intellij.database.run.ui.grid.editors

/** Text typed into a cell that could not be parsed into a value. */
class UnparsedValue {
  /** Why the text was not parsed. */
  class ParsingError
}
