// Stand-in for the host (database plug-in core, object model): called members only.
package com.intellij.database.model.properties

@Suppress("EnumEntryName")
enum class CascadeRule { cascade, no_action, restrict, set_default, set_null }

/** A reference from one model element to another, by its name and its parents' names, innermost first. */
interface BasicReference {
  val names: List<String>
  /** Whether only the name is written, as typed. */
  val isPlain: Boolean get() = false
  fun getParentName(i: Int): String? = names.getOrNull(i)

  /** Whether [candidate] and its parents carry the reference's names. */
  fun matches(element: com.intellij.database.model.basic.BasicElement, desc: com.intellij.database.model.meta.BasicReferenceInfo<*>,
              candidate: com.intellij.database.model.DasObject): Boolean =
    generateSequence(candidate) { it.dasParent }.take(names.size).map { it.name }.toList() == names
}

/** Reads property values from their stored text form. */
object PropertyConverter {
  @JvmStatic fun importShort(text: String): Short = text.trim().toShort()
  @JvmStatic fun importString(text: String): String = text
  @JvmStatic fun importBoolean(text: String): Boolean = text.trim().toBoolean()
  @JvmStatic fun importDataType(text: String): com.intellij.database.model.DataType = com.intellij.database.model.DataType(text)
  @JvmStatic fun importDasArgumentDirection(text: String): com.intellij.database.model.DasArgument.Direction =
    com.intellij.database.model.DasArgument.Direction.valueOf(text.trim().uppercase())
}
