// Stand-in for the host (database plug-in core, object model): called members only.
package com.intellij.database.model.basic

import com.intellij.database.Dbms
import com.intellij.database.model.CasingProvider
import com.intellij.database.model.DasModel
import com.intellij.database.model.DasNamespace
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.families.ModFamily
import com.intellij.database.model.meta.BasicMetaObject
import com.intellij.database.model.meta.BasicMetaPropertyId
import com.intellij.database.model.properties.BasicReference
import com.intellij.util.containers.JBTreeTraverser

interface BasicObjectNode { val metaObject: BasicMetaObject<*> }

interface BasicElement : DasObject, BasicObjectNode {
  val model: BasicModel?
  fun familyOf(kind: ObjectKind): Iterable<*>? = null
}

interface BasicMixinElement : BasicElement, CasingProvider {
  companion object {
    @JvmStatic fun getCasingProvider(element: BasicElement): CasingProvider? = element as? CasingProvider
  }
}

interface BasicModElement : BasicElement
interface BasicModMixinElement : BasicModElement, BasicMixinElement {
  override fun familyOf(kind: ObjectKind): ModFamily<*>?
}

interface BasicRoot : BasicMixinElement
interface BasicNamespace : BasicMixinElement, DasNamespace {
  val isSubstituted: Boolean get() = false
  val database: BasicDatabase?
}
interface BasicDatabase : BasicNamespace { val schemas: List<BasicSchema> }
interface BasicSchema : BasicNamespace
interface BasicMultiDatabaseRoot : BasicRoot { val databases: List<BasicDatabase> }
interface BasicTableOrView : BasicMixinElement
interface BasicKey : BasicElement { val colNames: List<String> }

interface BasicModForeignKey : BasicModElement {
  val refTable: BasicTableOrView?
  fun setRefKeyRef(ref: BasicReference?)

  companion object {
    @JvmField val REF_COL_NAMES = BasicMetaPropertyId<List<String>>("RefColNames")
  }
}

interface BasicModel : DasModel {
  val root: BasicRoot
  val dbms: Dbms
  fun traverser(withRoot: Boolean): JBTreeTraverser<BasicElement>
}

interface BasicModModel : BasicModel {
  override val root: BasicModRoot
  val textStorage: Any?
}

interface BasicModRoot : BasicRoot, BasicModMixinElement

/** A routine argument of a model that can be changed. */
interface BasicModArgument : BasicModElement, com.intellij.database.model.DasArgument {
  fun getRoutine(): BasicModElement
  fun getParent(): BasicModElement
  fun getParentFamily(): com.intellij.database.model.families.ModPositioningNamingFamily<out BasicModArgument>
  fun getFamilies(): List<@JvmWildcard ModFamily<out BasicModElement>>
  fun setPosition(position: Short)
  fun setName(name: String)
  fun setNameSurrogate(value: Boolean)
  fun setNameScripted(value: Boolean)
  fun setNameQuoted(value: Boolean)
  fun setComment(comment: String?)
  fun setOutdated(value: Boolean)
  fun setDataType(dataType: com.intellij.database.model.DataType)
  fun setArgumentDirection(direction: com.intellij.database.model.DasArgument.Direction)
  fun setDefaultExpression(expression: String?) {}
  /** Sets the properties from their stored text form. */
  fun importProperties(properties: Map<String, String>)
}
