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
  val parent: BasicElement? get() = dasParent as? BasicElement
  fun familyOf(kind: ObjectKind): Iterable<*>? = null

  companion object {
    @JvmStatic fun getCasingProvider(element: BasicElement): CasingProvider? = element as? CasingProvider
  }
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

interface BasicRoot : BasicMixinElement {
  /** The schemas of every database. */
  val allSchemas: com.intellij.util.containers.JBIterable<BasicSchema>
    get() = JBTreeTraverser.from<DasObject> { it.getDasChildren(null) }.withRoot(this).expand { it !is BasicSchema }
      .traverse().filter(BasicSchema::class.java)
}
interface BasicNamespace : BasicMixinElement, DasNamespace {
  val isSubstituted: Boolean get() = false
  val database: BasicDatabase?
}
interface BasicDatabase : BasicNamespace { val schemas: Iterable<out BasicSchema> }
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
  /**
   * The default body here ignores the expression, so an implementation that does not override it
   * keeps no default, unlike the host's model argument, which stores it as the argument's default.
   */
  fun setDefaultExpression(expression: String?) {}
  /** Sets the properties from their stored text form. */
  fun importProperties(properties: Map<String, String>)
}

/**
 * An in-memory model as the host's introspector keeps it: a root with databases, schemas, tables
 * and columns, each a [PlainElement]. [add] builds it; the children keep their order.
 */
class PlainModel(override val dbms: Dbms) : BasicModel {
  private val meta = com.intellij.database.model.meta.BasicMetaModel<Any>(dbms)
  override val root: PlainElement = PlainElement(this, ObjectKind.ROOT, "", null)
  /** The top objects: the root's children. */
  override val modelRoots: com.intellij.util.containers.JBIterable<out DasObject> get() = com.intellij.util.containers.JBIterable.from(root.children)

  override fun traverser(withRoot: Boolean): JBTreeTraverser<BasicElement> =
    JBTreeTraverser.from<BasicElement> { it.getDasChildren(null).filter(BasicElement::class.java) }
      .withRoots(if (withRoot) listOf(root) else root.children.filterIsInstance<BasicElement>())

  /** A new object of [kind] named [name] under [parent] (the root when null). */
  fun add(kind: ObjectKind, name: String, parent: PlainElement? = null, type: String? = null): PlainElement {
    val p = parent ?: root
    val e = when (kind) {
      ObjectKind.DATABASE -> PlainDatabase(this, name, p)
      ObjectKind.SCHEMA -> PlainSchema(this, name, p)
      ObjectKind.TABLE, ObjectKind.VIEW -> PlainTable(this, kind, name, p)
      ObjectKind.COLUMN -> PlainColumn(this, name, p, type ?: "text")
      else -> PlainElement(this, kind, name, p)
    }
    p.children += e
    return e
  }

  /** A new index named [name] of [table] over the columns [colNames]. */
  fun addIndex(table: PlainElement, name: String, colNames: List<String>, isFullText: Boolean): PlainIndex =
    PlainIndex(this, name, table, colNames, isFullText).also { table.children += it }

  internal fun metaObject(kind: ObjectKind) = BasicMetaObject<Any>(kind, meta)
}

/** A [PlainModel]'s object: a [com.intellij.database.model.ModelObject] that is a model element too. */
open class PlainElement(override val model: PlainModel, kind: ObjectKind, name: String, parent: PlainElement?) :
  com.intellij.database.model.ModelObject(kind, name, null, parent), BasicMixinElement, BasicRoot {
  override val metaObject: BasicMetaObject<*> get() = model.metaObject(kind)
  /**
   * Every kind and context gets EXACT here, whatever the model's DBMS, so no case folding ever
   * happens, unlike the host's casing providers, which fold unquoted names as the DBMS does.
   */
  override fun getCasing(kind: ObjectKind, context: DasObject?): com.intellij.database.util.Casing = com.intellij.database.util.Casing.EXACT
  override fun toString(): String = name
}

class PlainDatabase(model: PlainModel, name: String, parent: PlainElement) : PlainElement(model, ObjectKind.DATABASE, name, parent), BasicDatabase {
  override val database: BasicDatabase get() = this
  override val schemas: List<BasicSchema> get() = children.filterIsInstance<BasicSchema>()
}

class PlainSchema(model: PlainModel, name: String, parent: PlainElement) : PlainElement(model, ObjectKind.SCHEMA, name, parent), BasicSchema {
  override val database: BasicDatabase? get() = dasParent as? BasicDatabase
}

class PlainTable(model: PlainModel, kind: ObjectKind, name: String, parent: PlainElement) :
  PlainElement(model, kind, name, parent), BasicTableOrView, com.intellij.database.model.DasTable

class PlainColumn(model: PlainModel, name: String, parent: PlainElement, type: String) :
  PlainElement(model, ObjectKind.COLUMN, name, parent), com.intellij.database.model.DasColumn {
  override val dasType: com.intellij.database.model.DasType = object : com.intellij.database.model.DasType {
    override val specification: String = type
    override fun toDataType(): com.intellij.database.model.DataType = com.intellij.database.model.DataType(type)
  }
}

/** A [PlainModel]'s index of a table. */
class PlainIndex(model: PlainModel, name: String, parent: PlainElement, override val colNames: List<String>, override val isFullText: Boolean) :
  PlainElement(model, ObjectKind.INDEX, name, parent), com.intellij.database.model.DasIndex {
  /**
   * Every index here reports not unique, whatever the database says, unlike the host's indexes,
   * whose isUnique reports the index's own uniqueness.
   */
  override val isUnique: Boolean get() = false
}
