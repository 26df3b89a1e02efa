package com.intellij.database.data.types.domain;

/** Where the searched text must stand in a value matched by LIKE. */
public enum LikeOpType {
  CONTAINS, STARTS_WITH, ENDS_WITH, MATCHES, CUSTOM_LIKE_PATTERN
}
