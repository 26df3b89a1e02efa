package com.intellij.sql.formatter.model

/** A block of the SQL formatter's model: how its node wraps and whether it is laid out expanded. */
open class SqlNodeBlock {
  /** The wrap setting of the node's kind (a code style wrap constant); none by default. */
  open fun userWrapSetting(): Int = 0

  /** Whether the node is always laid out expanded, one part per line. */
  open fun userRequiresExpand(): Boolean = false
}
