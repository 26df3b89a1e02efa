/*
 * Builds a single Snowflake CREATE DATABASE statement from the element. The header adds optional
 * or replace, transient and if not exists, and indented option lines follow on separate lines. The
 * comment is written as one of those options, so the separate comment hook emits nothing.
 */
package com.intellij.database.dialects.snowflake.generator.producers

import com.intellij.database.dialects.base.generator.getSqlString
import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.producers.CreateDatabase
import com.intellij.database.dialects.base.generator.producers.ifNotExists
import com.intellij.database.dialects.base.generator.producers.orReplace
import com.intellij.database.dialects.snowflake.model.SFlakeDatabase

class SFlakeCreateDatabase(context: ScriptingContext, element: SFlakeDatabase) : CreateDatabase<SFlakeDatabase>(context, element) {
  override fun produceCreate() {
    newCoding {
      +"create" + orReplace(this@SFlakeCreateDatabase) + (if (element.isTransientDb) "transient" else null) + "database" + ifNotExists(this@SFlakeCreateDatabase) + name(nameScr())
      indenting {
        withNewLines(true) {
          // A negative retention time is left out of the statement. For example, -1 is omitted,
          // while 0 is written as data_retention_time_in_days = 0.
          if (element.retentionTime >= 0) +"data_retention_time_in_days = ${element.retentionTime}"
          element.comment?.let { commentString -> +"comment = ${getSqlString(commentString)}" }
        }
      }
    }
  }

  /**
   * Left empty because produceCreate already writes the comment inline.
   */
  override fun produceComment(exists: Boolean, comment: String?) {
  }
}
