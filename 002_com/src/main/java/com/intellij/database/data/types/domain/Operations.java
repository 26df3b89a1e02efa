/*
 * Shared constant operations: a LIKE operation taking a custom pattern, plus named ANY,
 * full-text-search and numeric-equality operations.
 */
package com.intellij.database.data.types.domain;

public interface Operations {
  LikeOperation LIKE_OPERATION = new LikeOperation(LikeOpType.CUSTOM_LIKE_PATTERN, true, false);
  Operation ANY_OPERATION = new Operation("ANY");

  Operation FULL_TEXT_SEARCH_OPERATION = new Operation("FULL_TEXT_SEARCH");

  Operation NUMERIC_EQUALITY_OPERATION = new Operation("NUMERIC_EQUALITY");
}
