// Stand-in for the host (database plug-in core, script generation): called members only.
package com.intellij.database.script.generator

import com.intellij.database.Dbms
import com.intellij.database.model.ObjectKind

/** How names are written in one DBMS's scripts: quoted with [quote]. */
open class NamingService(private val quote: Char) {
  fun enquote(name: String, kind: ObjectKind?): String = quote + name.replace(quote.toString(), "$quote$quote") + quote
  fun unquote(text: String): String =
    if (text.length >= 2 && text.first() == quote && text.last() == quote) text.substring(1, text.length - 1).replace("$quote$quote", quote.toString()) else text

  /** The name as a script writes it: as is when [plain] or a plain lower-case identifier, else quoted. */
  fun catToScript(name: String, kind: ObjectKind?, plain: Boolean): String =
    if (plain || name.matches(Regex("[a-z_][a-z0-9_$]*"))) name else enquote(name, kind)
}

object NamingServices {
  /** The naming of [dbms]'s dialect: its identifier quote. */
  @JvmStatic
  fun getNamingService(dbms: Dbms): NamingService =
    NamingService((com.intellij.database.dialects.DatabaseDialects.findByDbms(dbms) ?: com.intellij.database.dialects.DatabaseDialects.getGenericDialect()).identifierQuote)
}

interface ScriptingOption

enum class ScriptingOptionStatic : ScriptingOption { CASCADE, IF_EXISTS, IF_NOT_EXISTS, OR_REPLACE }

object ScriptingCapabilities {
  /** Whether a DBMS can do something (here for every version). */
  class VersionedCapability<T>(val value: T)
}
