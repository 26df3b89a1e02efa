// Stand-in for the host (database plug-in core, Vertica model): called members only.
package com.intellij.database.dialects.vertica.model

import com.intellij.database.model.DasArgument
import com.intellij.database.model.DasObject
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ModelObject
import com.intellij.database.model.ObjectKind

class VertSchema(name: String, comment: String?, val owner: String?, val isInheritPrivileges: Boolean) :
  ModelObject(ObjectKind.SCHEMA, name, comment)

class VertTable(name: String, comment: String?, parent: DasObject?) : ModelObject(ObjectKind.TABLE, name, comment, parent)
class VertSequence(name: String, comment: String?, parent: DasObject?) : ModelObject(ObjectKind.SEQUENCE, name, comment, parent)
class VertRole(name: String, comment: String?) : ModelObject(ObjectKind.ROLE, name, comment)
class VertProjection(name: String, comment: String?, parent: DasObject?) : ModelObject(ObjectKind.PROJECTION, name, comment, parent)
class VertIndex(name: String, comment: String?, parent: DasObject?) : ModelObject(ObjectKind.INDEX, name, comment, parent)

class VertRoutine(name: String, comment: String?, parent: DasObject?, override val routineKind: DasRoutine.Kind,
                  override val arguments: List<DasArgument>, override val returnArgument: DasArgument?) :
  ModelObject(ObjectKind.ROUTINE, name, comment, parent), DasRoutine
