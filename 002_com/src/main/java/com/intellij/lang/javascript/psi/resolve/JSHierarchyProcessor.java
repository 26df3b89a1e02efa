/*
 * Callback that receives types, and optionally classes, of a hierarchy, answering each with a
 * boolean.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;

import org.jetbrains.annotations.NotNull;

public interface JSHierarchyProcessor {

  boolean process(@NotNull JSType type);

  /**
   * Returns true by default, so an implementer needs to override only process.
   */
  default boolean processClass(@NotNull JSClass clazz) {
    return true;
  }

}
