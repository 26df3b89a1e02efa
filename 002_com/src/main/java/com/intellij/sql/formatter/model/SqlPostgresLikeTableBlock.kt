/*
 * Node block that returns a fixed wrap setting and never requires expansion.
 */
package com.intellij.sql.formatter.model

class SqlPostgresLikeTableBlock : SqlNodeBlock() {
  override fun userWrapSetting(): Int {
    return 3
  }

  override fun userRequiresExpand(): Boolean {
    return false
  }
}
