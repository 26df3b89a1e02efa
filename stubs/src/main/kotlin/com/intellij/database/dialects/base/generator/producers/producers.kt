// Stand-in for the host (database plug-in core, script generator): called members only.
package com.intellij.database.dialects.base.generator.producers

import com.intellij.database.dialects.base.generator.SUPPORTED
import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.model.DasObject
import com.intellij.database.model.ElementAlteration
import com.intellij.database.model.ObjectKind
import com.intellij.database.script.generator.ScriptingCapabilities
import com.intellij.database.script.generator.ScriptingOption
import com.intellij.database.script.generator.ScriptingOptionStatic

/** Whether one part of an alteration is needed. */
class Flag(@JvmField val v: Boolean)

/** Writes statements for one element into the context. */
abstract class ElementProducer(val context: ScriptingContext) {
  val options: Options = Options()

  inner class Options {
    operator fun get(option: ScriptingOption): Boolean = context.isOn(option)
  }

  fun newCoding(block: ScriptingContext.NewCodingAdapter.() -> Unit) = context.newCoding(block)

  /** The name as a script writes it: quoted unless a plain lower-case identifier. */
  protected fun scr(name: String): String =
    if (name.matches(Regex("[a-z_][a-z0-9_$]*"))) name else "\"" + name.replace("\"", "\"\"") + "\""

  /** The name qualified by the names of its parents up to the schema or database. */
  protected fun fq(e: DasObject): String =
    generateSequence(e) { it.dasParent }.takeWhile { it.kind != ObjectKind.ROOT }.toList().asReversed().joinToString(".") { scr(it.name) }
}

/** Writes the statements that turn [element] into [to]: rename, comment and what subclasses add. */
abstract class AlterProducer<E : DasObject>(context: ScriptingContext, elements: ElementAlteration<out E>) : ElementProducer(context) {
  val element: E = elements.from
  val to: E = elements.to
  private val isRename = Flag(element.name != to.name)
  private val isAlterComment = Flag(element.comment != to.comment)

  open fun <T> foldFlags(f: T, acc: (T, Flag) -> T): T = acc(acc(f, isRename), isAlterComment)

  open fun produceAlter() {
    if (isRename.v) produceRename()
    if (isAlterComment.v) produceAlterCommentIfSupported()
  }

  open fun produceRename() {}
  open fun produceAlterComment() {}
  open fun canAlterComment(): ScriptingCapabilities.VersionedCapability<Boolean> = SUPPORTED
  open fun produceAlterCommentIfSupported() {
    if (canAlterComment().value) produceAlterComment()
  }

  fun ifExists(): String? = "if exists".takeIf { options[ScriptingOptionStatic.IF_EXISTS] }
  fun fqFromName(): String = fq(element)
  fun fqToName(): String = fq(to)
  fun toNameScr(): String = scr(to.name)

  /** Starts "alter table <old name>" in the statement being written. */
  protected fun ScriptingContext.NewCodingAdapter.alterFromTable(): ScriptingContext.NewCodingAdapter = +"alter table" + fqFromName()
}

abstract class AlterTable<E : DasObject>(context: ScriptingContext, elements: ElementAlteration<out E>) : AlterProducer<E>(context, elements)
abstract class AlterSequence<E : DasObject>(context: ScriptingContext, elements: ElementAlteration<out E>) : AlterProducer<E>(context, elements)
abstract class AlterSchema<E : DasObject>(context: ScriptingContext, elements: ElementAlteration<out E>) : AlterProducer<E>(context, elements)

/** Writes the statements that create [element], then its comment. */
abstract class CreateProducer<E : DasObject>(context: ScriptingContext, val element: E) : ElementProducer(context) {
  open fun produce() {
    produceCreate()
    produceComment(false, element.comment)
  }

  abstract fun produceCreate()
  open fun produceComment(exists: Boolean, comment: String?) {}
  fun nameScr(): String = scr(element.name)
  fun fqName(): String = fq(element)
}

abstract class CreateDatabase<E : DasObject>(context: ScriptingContext, element: E) : CreateProducer<E>(context, element)

fun ifNotExists(p: CreateProducer<*>): String? = "if not exists".takeIf { p.options[ScriptingOptionStatic.IF_NOT_EXISTS] }
fun orReplace(p: CreateProducer<*>): String? = "or replace".takeIf { p.options[ScriptingOptionStatic.OR_REPLACE] }
