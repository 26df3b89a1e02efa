/*
 * Builds a Snowflake CREATE FILE FORMAT statement addressed by its fully qualified name. The
 * indented body always has a type line, then one name = value line per property, then the comment
 * when present. The separate comment hook emits nothing.
 */
package com.intellij.database.dialects.snowflake.generator.producers

import com.intellij.database.dialects.base.generator.getSqlString
import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.producers.CreateProducer
import com.intellij.database.dialects.base.generator.producers.ifNotExists
import com.intellij.database.dialects.base.generator.producers.orReplace
import com.intellij.database.dialects.snowflake.model.SFlakeFormat

class SFlakeCreateFormat(context: ScriptingContext, element: SFlakeFormat) : CreateProducer<SFlakeFormat>(context, element) {
  override fun produceCreate() {
    newCoding {
      +"create" + orReplace(this@SFlakeCreateFormat) + "file format" + ifNotExists(this@SFlakeCreateFormat) + name(fqName())
      indenting {
        withNewLines(true) {
          +"type =" + element.type
          // Property values are appended as they stand, while the comment is quoted through
          // getSqlString. Each value must therefore already be valid SQL text.
          element.properties.forEach { (n, v) -> +n + "=" + v }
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
