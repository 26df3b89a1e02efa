package com.intellij.database.util

import com.intellij.database.model.basic.BasicElement

object BasicPaths {
  /** The path of a model element from its topmost namespace down. */
  @JvmStatic fun of(element: BasicElement): ObjectPath? = ObjectPaths.of(element)
}
