// Stand-in for the host (database plug-in core, database view): called members only.
package com.intellij.database.view.structure

import com.intellij.database.model.ObjectKind

/** Families of nodes in the database view that have no object kind of their own. */
enum class DvFamilyId {
  VIRTUAL_VIEW;

  val fakeKind: ObjectKind get() = ObjectKind.VIEW
}
