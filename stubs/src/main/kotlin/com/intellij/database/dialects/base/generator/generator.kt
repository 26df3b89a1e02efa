// Stand-in for the host (database plug-in core, script generator): called members only. The DSL
// really writes the statements' text.
package com.intellij.database.dialects.base.generator

import com.intellij.database.dialects.base.generator.producers.AlterProducer
import com.intellij.database.model.DasArgument
import com.intellij.database.model.DasObject
import com.intellij.database.model.DasRoutine
import com.intellij.database.script.generator.ScriptingCapabilities
import com.intellij.database.script.generator.ScriptingOption

/** Where producers write their statements, and the options they follow. */
class ScriptingContext(private val options: Set<ScriptingOption> = emptySet()) {
  val statements: MutableList<String> = mutableListOf()

  fun isOn(option: ScriptingOption): Boolean = option in options

  /** Writes one statement: `+` starts a clause, `a + b` joins with a space, `a - b` without. */
  fun newCoding(block: NewCodingAdapter.() -> Unit) {
    val coding = NewCodingAdapter()
    coding.block()
    statements += coding.toString()
  }

  inner class NewCodingAdapter {
    private val sb = StringBuilder()
    private var indent = 0
    private var newLines = false
    private var glue = false

    private fun append(text: String?, space: Boolean): NewCodingAdapter {
      if (text.isNullOrEmpty()) return this
      if (sb.isNotEmpty() && space && !glue && !sb.last().isWhitespace()) sb.append(' ')
      glue = false
      sb.append(text)
      return this
    }

    operator fun String.unaryPlus(): NewCodingAdapter {
      if (sb.isNotEmpty()) sb.append(if (newLines) "\n" + "  ".repeat(indent) else " ")
      return append(this, false)
    }

    operator fun plus(text: String?): NewCodingAdapter = append(text, true)
    operator fun minus(text: String?): NewCodingAdapter = append(text, false)
    operator fun minus(block: () -> Unit): NewCodingAdapter { glue = true; block(); glue = false; return this }

    fun indenting(block: NewCodingAdapter.() -> Unit) { indent++; block(); indent-- }

    fun withNewLines(on: Boolean, block: NewCodingAdapter.() -> Unit) {
      val was = newLines
      newLines = on
      block()
      newLines = was
    }

    fun name(text: String?): String? = text

    /** The name in double quotes when [force]d or when it is not a plain lower-case identifier. */
    fun quote(text: String?, force: Boolean): String? =
      text?.let { if (force || !it.matches(Regex("[a-z_][a-z0-9_$]*"))) "\"" + it.replace("\"", "\"\"") + "\"" else it }

    fun rType(e: DasObject): String = (e as? DasRoutine)?.routineKind?.toString() ?: e.kind.toString()

    /** Writes "(name type, ...)" of the routine's in-arguments. */
    fun argumentsList(e: DasObject) {
      val args = (e as? DasRoutine)?.arguments.orEmpty().filter { it.argumentDirection != DasArgument.Direction.RETURN }
      append(args.joinToString(", ", "(", ")") { listOfNotNull(it.name.ifEmpty { null }, it.dasType.specification).joinToString(" ") }, false)
    }

    override fun toString(): String = sb.toString()
  }
}

/** A string literal: quotes doubled. */
fun getSqlString(text: String): String = "'" + text.replace("'", "''") + "'"

/** `comment on <kind> <name> is '<comment>'`, or `is null` when the target has none. */
fun AlterProducer<*>.commentStatement(kind: String) = newCoding {
  +"comment on" + kind + fqToName() + "is" + (to.comment?.let { getSqlString(it) } ?: "null")
}

val UNSUPPORTED: ScriptingCapabilities.VersionedCapability<Boolean> = ScriptingCapabilities.VersionedCapability(false)
val SUPPORTED: ScriptingCapabilities.VersionedCapability<Boolean> = ScriptingCapabilities.VersionedCapability(true)
