// Stand-in for the host (database plug-in core, object model): called members only.
package com.intellij.database.model

import com.intellij.database.Dbms
import com.intellij.database.model.meta.BasicMetaModel
import com.intellij.database.util.Casing
import com.intellij.database.util.Version
import com.intellij.util.containers.JBIterable

/** A kind of database object, compared by identity. */
class ObjectKind private constructor(val name: String) {
  override fun toString(): String = name

  /**
   * This stub defines only these kinds, so a model built with it never holds kinds such as TRIGGER
   * or CHECK, which the plug-in's ObjectKind also has.
   */
  companion object {
    @JvmField val NONE = ObjectKind("none")
    @JvmField val ROOT = ObjectKind("root")
    @JvmField val DATABASE = ObjectKind("database")
    @JvmField val SCHEMA = ObjectKind("schema")
    @JvmField val EXTERNAL_SCHEMA = ObjectKind("external schema")
    @JvmField val TABLE = ObjectKind("table")
    @JvmField val VIRTUAL_TABLE = ObjectKind("virtual table")
    @JvmField val FOREIGN_TABLE = ObjectKind("foreign table")
    @JvmField val VIEW = ObjectKind("view")
    @JvmField val MAT_VIEW = ObjectKind("materialized view")
    @JvmField val COLUMN = ObjectKind("column")
    @JvmField val INDEX = ObjectKind("index")
    @JvmField val KEY = ObjectKind("key")
    @JvmField val FOREIGN_KEY = ObjectKind("foreign key")
    @JvmField val ROUTINE = ObjectKind("routine")
    @JvmField val ARGUMENT = ObjectKind("argument")
    @JvmField val AGGREGATE = ObjectKind("aggregate")
    @JvmField val PACKAGE = ObjectKind("package")
    @JvmField val SEQUENCE = ObjectKind("sequence")
    @JvmField val SYNONYM = ObjectKind("synonym")
    @JvmField val OPERATOR = ObjectKind("operator")
    @JvmField val COLLATION = ObjectKind("collation")
    @JvmField val ROLE = ObjectKind("role")
    @JvmField val USER = ObjectKind("user")
    @JvmField val FOREIGN_DATA_WRAPPER = ObjectKind("foreign data wrapper")
    @JvmField val SCHEDULED_EVENT = ObjectKind("scheduled event")
    @JvmField val OBJECT_TYPE = ObjectKind("object type")
    @JvmField val COLLECTION_TYPE = ObjectKind("collection type")
    @JvmField val ALIAS_TYPE = ObjectKind("alias type")
    @JvmField val TABLE_TYPE = ObjectKind("table type")
    @JvmField val STRING = ObjectKind("string")
    @JvmField val LIST = ObjectKind("list")
    @JvmField val SET = ObjectKind("set")
    @JvmField val SORTED_SET = ObjectKind("sorted set")
    @JvmField val HASH_TABLE = ObjectKind("hash table")
    @JvmField val STREAM = ObjectKind("stream")
    @JvmField val COLLECTION = ObjectKind("collection")
    @JvmField val WAREHOUSE = ObjectKind("warehouse")
    @JvmField val FORMAT = ObjectKind("format")
    @JvmField val PROJECTION = ObjectKind("projection")
  }
}

interface DasObject {
  val kind: ObjectKind
  val name: String
  val comment: String? get() = null
  val isQuoted: Boolean get() = false
  val dasParent: DasObject?
  fun getDasChildren(kind: ObjectKind?): JBIterable<out DasObject>
}

interface DasNamespace : DasObject
interface DasTable : DasObject
/** An index of a table: over the columns named [colNames]; [isFullText] when it serves full-text search. */
interface DasIndex : DasObject {
  val isUnique: Boolean
  val colNames: List<String>
  val isFullText: Boolean
}

interface DasForeignKey : DasObject {
  enum class RuleAction { CASCADE, NO_ACTION, RESTRICT, SET_DEFAULT, SET_NULL }
}

interface DasType {
  val specification: String?
  fun toDataType(): DataType
}

/**
 * This stub's DataType holds only the type name, while the plug-in's DataType also carries the
 * size, the scale and other parts of the type.
 */
class DataType(val typeName: String) {
  override fun toString(): String = typeName
  companion object {
    @JvmField val UNKNOWN = DataType("unknown")
  }
}

interface DasTypedObject : DasObject { val dasType: DasType }
interface DasColumn : DasTypedObject

interface DasArgument : DasTypedObject {
  enum class Direction { IN, OUT, INOUT, RETURN }
  val argumentDirection: Direction
}

interface DasRoutine : DasObject {
  enum class Kind { FUNCTION, PROCEDURE;
    override fun toString(): String = name.lowercase()
  }
  val routineKind: Kind
  val arguments: List<DasArgument>
  val returnArgument: DasArgument?
}

interface DasModel {
  val modelRoots: JBIterable<out DasObject>
}

interface BaseModel : DasModel {
  val metaModel: BasicMetaModel<*>
}

interface MetaModel

interface RawConnectionConfig {
  val driverClass: String?
  val url: String?
}

interface DasDataSource {
  val uniqueId: String
  val name: String
  val dbms: Dbms
  val model: DasModel
  val version: Version?
}

interface RawDataSource : DasDataSource, RawConnectionConfig

fun interface CasingProvider {
  fun getCasing(kind: ObjectKind, context: DasObject?): Casing
}

interface ModelHelper

/** The model pieces of one DBMS. */
class ModelFacade private constructor(val metaModel: BasicMetaModel<*>, val modelHelper: ModelHelper) {
  companion object {
    @JvmStatic
    fun forDbms(dbms: Dbms): ModelFacade = ModelFacade(BasicMetaModel<Any>(dbms), object : ModelHelper {})
  }
}

/** A name with its quoting: a quoted name compares exactly, an unquoted one by the casing rules. */
class ObjectName private constructor(@JvmField val name: String, @JvmField val isQuoted: Boolean) {
  fun equals(other: ObjectName?, casing: Casing): Boolean = equals(this, other, casing)
  override fun equals(other: Any?): Boolean = other is ObjectName && other.name == name && other.isQuoted == isQuoted
  override fun hashCode(): Int = name.hashCode()
  override fun toString(): String = name

  companion object {
    @JvmStatic fun create(name: String, quoted: Boolean): ObjectName = ObjectName(name, quoted)
    @JvmStatic fun quoted(name: String): ObjectName = ObjectName(name, true)
    @JvmStatic fun plain(name: String): ObjectName = ObjectName(name, false)

    @JvmStatic
    fun equals(a: ObjectName?, b: ObjectName?, casing: Casing): Boolean =
      if (a == null || b == null) a === b
      else if (a.isQuoted && b.isQuoted || casing.isCaseSensitive) a.name == b.name
      else a.name.equals(b.name, ignoreCase = true)
  }
}

/** An element as it is ([from]) and as it is to become ([to]). */
class ElementAlteration<E>(val from: E, val to: E)

/** An object of a loaded model: kind, name, comment and parent; its children are added by the model. */
open class ModelObject(override val kind: ObjectKind, override val name: String, override val comment: String? = null,
                       override val dasParent: DasObject? = null) : DasObject {
  val children: MutableList<DasObject> = mutableListOf()
  override fun getDasChildren(kind: ObjectKind?): JBIterable<out DasObject> = JBIterable.from(children).filter { kind == null || it.kind == kind }
  override fun toString(): String = "$kind $name"
}

object ModelConsts {
  const val NO_NAME: String = ""
  @JvmField val NO_DATA_TYPE: DataType = DataType.UNKNOWN
  @JvmField val TABLE_OR_VIEW_KINDS: List<ObjectKind> = listOf(ObjectKind.TABLE, ObjectKind.VIEW)
}
