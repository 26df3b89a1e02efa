// Stand-in for the host (database plug-in core, script generation): called members only.
package com.intellij.database.script.generator.dml

import com.intellij.database.DbmsExtension
import com.intellij.database.model.ObjectKind

/** Per-DBMS data-editing rules: tables and views can be edited. */
open class DmlHelper {
  open fun isEditableTable(kind: ObjectKind?): Boolean = kind == ObjectKind.TABLE || kind == ObjectKind.VIEW

  companion object {
    private val ep = DbmsExtension<DmlHelper>("com.intellij.database.dmlHelper") { DmlHelper() }
    fun getEP(): DbmsExtension<DmlHelper> = ep
  }
}
