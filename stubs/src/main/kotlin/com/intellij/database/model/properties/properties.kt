// Stand-in for the host (database plug-in core, object model): called members only.
package com.intellij.database.model.properties

@Suppress("EnumEntryName")
enum class CascadeRule { cascade, no_action, restrict, set_default, set_null }

/** A reference from one model element to another, by name. */
interface BasicReference {
  val names: List<String>
}
