package com.intellij.sql

/** Suggests names for new SQL objects. */
object SqlNamesGenerator {
  /** [name] when it is not in [usedNames], else the first of name1, name2, ... that is not. */
  @JvmStatic
  fun suggestUniqueName(name: String, usedNames: Set<String>): String =
    if (name !in usedNames) name else generateSequence(1) { it + 1 }.map { "$name$it" }.first { it !in usedNames }
}
