/*
 * Defines a contract for turning text into an optional value of type T, with parse errors reported
 * to a callback.
 */
package com.intellij.database.run.ui.grid.editors

interface OptionalValueParser<out T : Any> {
  /**
   * A null result means no value was produced.
   */
  fun parse(text: String, errorConsumer: (UnparsedValue.ParsingError) -> Unit): T?
}
