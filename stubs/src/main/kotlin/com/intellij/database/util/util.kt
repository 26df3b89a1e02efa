// Stand-in for the host (database plug-in core): the value types that the host's data-source and
// model API hand in. They stand here rather than beside this package's own classes in 002_com
// because the host stand-in can't see 002_com. Called members only.
package com.intellij.database.util

/** Whether unquoted names of a kind compare with case. */
class Casing private constructor(val isCaseSensitive: Boolean) {
  companion object {
    @JvmField val EXACT = Casing(true)
    @JvmField val ANY = Casing(false)
  }
}

/** A database version (the stand-in's introspection reads none). */
class Version

/**
 * An introspection scope: which (database, schema) name pairs are in. A null name stands for any;
 * [excluded] pairs are taken out of [included] ones.
 */
class TreePattern(val included: Set<kotlin.Pair<String?, String?>>, val excluded: Set<kotlin.Pair<String?, String?>>) {
  fun isEmpty(): Boolean = included.isEmpty() && excluded.isEmpty()
  override fun equals(other: Any?): Boolean = other is TreePattern && other.included == included && other.excluded == excluded
  override fun hashCode(): Int = included.hashCode() * 31 + excluded.hashCode()
  override fun toString(): String = "+$included -$excluded"

  companion object {
    @JvmField val EMPTY = TreePattern(emptySet(), emptySet())
  }
}
