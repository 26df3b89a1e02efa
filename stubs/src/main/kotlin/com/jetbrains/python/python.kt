// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python

import com.intellij.lang.Language
import com.intellij.lexer.Lexer
import com.intellij.openapi.module.ModuleType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer
import com.intellij.psi.search.UsageSearchContext
import com.intellij.psi.tree.IElementType

object PythonLanguage : Language("Python") {
  val INSTANCE: PythonLanguage get() = this
  override val extensions: List<String> get() = listOf("py")

  @JvmStatic
  fun getInstance(): PythonLanguage = this
}

class PythonFileType private constructor() : LanguageFileType(PythonLanguage) {
  override val name: String get() = "Python"
  override val defaultExtension: String get() = "py"

  companion object {
    @JvmField
    val INSTANCE: PythonFileType = PythonFileType()
  }
}

/** Token kinds of [PythonLexer]. */
object PyTokenTypes {
  @JvmField val IDENTIFIER = IElementType("IDENTIFIER", PythonLanguage)
  @JvmField val END_OF_LINE_COMMENT = IElementType("END_OF_LINE_COMMENT", PythonLanguage)
  @JvmField val STRING_LITERAL = IElementType("STRING_LITERAL", PythonLanguage)
  @JvmField val NUMBER = IElementType("NUMBER", PythonLanguage)
  @JvmField val SPACE = IElementType("SPACE", PythonLanguage)
  @JvmField val OPERATOR = IElementType("OPERATOR", PythonLanguage)
}

/** Plain Python lexer: identifiers, numbers, comments, single- and triple-quoted strings, the rest one character each. */
open class PythonLexer : Lexer() {
  override var bufferSequence: CharSequence = ""
  private var end = 0
  override var tokenStart: Int = 0
  override var tokenEnd: Int = 0
  override var tokenType: IElementType? = null

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    bufferSequence = buffer
    end = endOffset
    tokenEnd = startOffset
    advance()
  }

  override fun advance() {
    val s = bufferSequence
    var i = tokenEnd
    tokenStart = i
    if (i >= end) { tokenType = null; return }
    val c = s[i]
    tokenType = when {
      c.isWhitespace() -> { while (i < end && s[i].isWhitespace()) i++; PyTokenTypes.SPACE }
      c == '#' -> { while (i < end && s[i] != '\n') i++; PyTokenTypes.END_OF_LINE_COMMENT }
      c == '\'' || c == '"' -> { i = stringEnd(s, i); PyTokenTypes.STRING_LITERAL }
      c.isLetter() || c == '_' -> { while (i < end && (s[i].isLetterOrDigit() || s[i] == '_')) i++; PyTokenTypes.IDENTIFIER }
      c.isDigit() -> { while (i < end && (s[i].isLetterOrDigit() || s[i] == '.')) i++; PyTokenTypes.NUMBER }
      else -> { i++; PyTokenTypes.OPERATOR }
    }
    tokenEnd = i
  }

  private fun stringEnd(s: CharSequence, from: Int): Int {
    val q = s[from]
    val triple = from + 2 < end && s[from + 1] == q && s[from + 2] == q
    var i = from + if (triple) 3 else 1
    while (i < end) {
      when {
        s[i] == '\\' -> i += 2
        triple && i + 2 < end && s[i] == q && s[i + 1] == q && s[i + 2] == q -> return i + 3
        !triple && s[i] == q -> return i + 1
        !triple && s[i] == '\n' -> return i
        else -> i++
      }
    }
    return minOf(i, end)
  }
}

/**
 * The Python lexer as indexing sees it: identifiers are reported as code words, words inside
 * comments and strings with their context, and comments are scanned for TODO patterns.
 */
fun createPyIndexingLexer(consumer: OccurrenceConsumer): Lexer = object : PythonLexer() {
  override fun advance() {
    super.advance()
    val type = tokenType ?: return
    when (type) {
      PyTokenTypes.IDENTIFIER -> consumer.addOccurrence(bufferSequence, tokenStart, tokenEnd, UsageSearchContext.IN_CODE)
      PyTokenTypes.END_OF_LINE_COMMENT -> {
        words(UsageSearchContext.IN_COMMENTS)
        consumer.scanTodo(bufferSequence, tokenStart, tokenEnd)
      }
      PyTokenTypes.STRING_LITERAL -> words(UsageSearchContext.IN_STRINGS)
    }
  }

  private fun words(mask: Int) {
    Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(bufferSequence.subSequence(tokenStart, tokenEnd)).forEach {
      consumer.addOccurrence(bufferSequence, tokenStart + it.range.first, tokenStart + it.range.last + 1, mask)
    }
  }
}

/** A parameter of a known library function: its position among the positional ones (-1: keyword only) and its name. */
open class FunctionParameter(val position: Int, val name: String?)

object PythonFunctionParameters {
  /** `os.environ.setdefault(key, failobj)` */
  @JvmField val ENV_SET_DEFAULT_KEY = FunctionParameter(0, "key")
  @JvmField val ENV_SET_DEFAULT_FAILOBJ = FunctionParameter(1, "failobj")
}

/**
 * The host's helper scripts, run by [com.jetbrains.python.run.PythonTask]: here each is the
 * python command line that does the helper's work.
 */
enum class PythonHelper(vararg val pythonArgs: String) {
  /** Creates a project: `<name> <dir>`. */
  DJANGO_PROJECT_CREATOR("-m", "django", "startproject"),
}

/** One installed package of an SDK. */
class PyPackage(val name: String, val version: String)

object PyPsiPackageUtil {
  @JvmStatic
  fun findPackage(packages: List<PyPackage>?, name: String): PyPackage? = packages?.firstOrNull { it.name.equals(name, ignoreCase = true) }
}

object PythonStringUtil {
  /** The text after the last [separator]. */
  @JvmStatic
  fun getLastSuffix(text: String, separator: String): String = text.substringAfterLast(separator)
}

class PythonModuleTypeBase private constructor() : ModuleType<Any>("PYTHON_MODULE") {
  companion object {
    private val instance = PythonModuleTypeBase()
    @JvmStatic
    fun getInstance(): PythonModuleTypeBase = instance
  }
}

/** A reference from a string literal to what its text names. */
abstract class PyStringLiteralReference(element: com.jetbrains.python.psi.StringLiteralExpression) :
  com.intellij.psi.PsiReferenceBase<com.jetbrains.python.psi.StringLiteralExpression>(element)
/** The Python plug-in's UI helpers. */
class PythonUiService private constructor() {
  /** Opens the element's file in a text editor (the open one, else a new one) with the caret at the element. */
  fun openTextEditor(project: com.intellij.openapi.project.Project, element: com.intellij.psi.PsiElement?): com.intellij.openapi.editor.Editor? {
    val file = element?.containingFile?.virtualFile ?: return null
    val editor = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).openFile(file, true)
      .firstNotNullOfOrNull { (it as? com.intellij.openapi.fileEditor.TextEditor)?.editor } ?: return null
    editor.caretModel.moveToOffset(element.textRange.startOffset)
    return editor
  }

  companion object {
    private val instance = PythonUiService()

    @JvmStatic
    fun getInstance(): PythonUiService = instance
  }
}

object PyBundle : com.intellij.DynamicBundle("messages.PyBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
