// Stand-in for the host (database plug-in core, object model): called members only.
package com.intellij.database.model.properties

@Suppress("EnumEntryName")
enum class CascadeRule { cascade, no_action, restrict, set_default, set_null }

/** A reference from one model element to another, by name. */
interface BasicReference {
  val names: List<String>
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
