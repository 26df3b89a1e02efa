// Stand-in for the host (Python plug-in): called members only. A small Python parser that builds the
// syntax tree of a file, and the resolve of names through definitions and imports (the project's
// folder first, then the interpreter's sys.path).
package com.jetbrains.python.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiReference
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.*
import com.jetbrains.python.psi.resolve.RatedResolveResult
import com.jetbrains.python.psi.types.TypeEvalContext
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

// ---------------------------------------------------------------- tokens

internal enum class T { NAME, NUMBER, STRING, OP, NEWLINE, INDENT, DEDENT, EOF, CELL }

internal class Tok(val type: T, val text: String, val start: Int, val end: Int) {
  override fun toString(): String = "$type'$text'"
}

private val OPS3 = setOf("**=", "//=", ">>=", "<<=", "...")
private val OPS2 = setOf("**", "//", "==", "!=", "<=", ">=", "->", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "@=", ":=", "<<", ">>", "<>")

/**
 * With [cells], a marker line of a notebook cell at the first column is a CELL token that closes every open block;
 * the lines of a markdown or raw cell give no tokens.
 */
internal fun tokenize(src: String, cells: Boolean = false): List<Tok> {
  val toks = ArrayList<Tok>()
  val indents = ArrayList<Int>().apply { add(0) }
  var i = 0
  var depth = 0
  var lineStart = true
  val n = src.length
  fun eol(k: Int): Int { var j = k; while (j < n && src[j] != '\n') j++; return j }
  while (i < n) {
    if (lineStart && depth == 0) {
      var col = 0
      var j = i
      while (j < n && (src[j] == ' ' || src[j] == '\t' || src[j] == '\u000c' || src[j] == '\r')) { col += if (src[j] == '\t') 8 - col % 8 else 1; j++ }
      if (j >= n) { i = j; break }
      if (cells && j == i && NotebookCellLines.isMarker(src.substring(j, eol(j)))) {
        while (indents.size > 1) { indents.removeAt(indents.size - 1); toks += Tok(T.DEDENT, "", j, j) }
        toks += Tok(T.CELL, src.substring(j, eol(j)), j, eol(j))
        val code = NotebookCellLines.typeOfMarker(src.substring(j, eol(j))) == NotebookCellLines.CellType.CODE
        i = minOf(n, eol(j) + 1)
        if (!code) while (i < n && !NotebookCellLines.isMarker(src.substring(i, eol(i)))) i = minOf(n, eol(i) + 1)
        continue
      }
      if (src[j] == '\n' || src[j] == '#') { i = minOf(n, eol(j) + 1); continue }
      if (col > indents.last()) { indents += col; toks += Tok(T.INDENT, "", j, j) }
      else while (col < indents.last()) { indents.removeAt(indents.size - 1); toks += Tok(T.DEDENT, "", j, j) }
      i = j
      lineStart = false
    }
    val c = src[i]
    when {
      c == '\n' -> {
        // A cell's marker line closes the brackets left open in the cell before it.
        if (cells && depth > 0 && NotebookCellLines.isMarker(src.substring(i + 1, eol(i + 1)))) depth = 0
        if (depth == 0) { toks += Tok(T.NEWLINE, "\n", i, i + 1); lineStart = true }
        i++
      }
      c == ' ' || c == '\t' || c == '\r' || c == '\u000c' -> i++
      c == '#' -> i = eol(i)
      c == '\\' && i + 1 < n && (src[i + 1] == '\n' || src[i + 1] == '\r') -> i = eol(i) + 1
      isStringStart(src, i) -> { val end = stringEnd(src, i); toks += Tok(T.STRING, src.substring(i, end), i, end); i = end }
      c.isLetter() || c == '_' || c.code > 127 -> {
        var j = i
        while (j < n && (src[j].isLetterOrDigit() || src[j] == '_' || src[j].code > 127)) j++
        toks += Tok(T.NAME, src.substring(i, j), i, j); i = j
      }
      c.isDigit() || (c == '.' && i + 1 < n && src[i + 1].isDigit()) -> {
        var j = i
        while (j < n && (src[j].isLetterOrDigit() || src[j] == '.' || src[j] == '_' ||
                         ((src[j] == '+' || src[j] == '-') && (src[j - 1] == 'e' || src[j - 1] == 'E') && !src.startsWith("0x", i)))) j++
        toks += Tok(T.NUMBER, src.substring(i, j), i, j); i = j
      }
      else -> {
        val op = listOf(3, 2).firstNotNullOfOrNull { len -> src.substring(i, minOf(n, i + len)).takeIf { it in (if (len == 3) OPS3 else OPS2) } } ?: c.toString()
        if (op in setOf("(", "[", "{")) depth++
        if (op in setOf(")", "]", "}")) depth = maxOf(0, depth - 1)
        toks += Tok(T.OP, op, i, i + op.length); i += op.length
      }
    }
  }
  if (toks.isNotEmpty() && toks.last().type != T.NEWLINE) toks += Tok(T.NEWLINE, "", n, n)
  while (indents.size > 1) { indents.removeAt(indents.size - 1); toks += Tok(T.DEDENT, "", n, n) }
  toks += Tok(T.EOF, "", n, n)
  return toks
}

private fun isStringStart(src: String, i: Int): Boolean {
  var j = i
  while (j < src.length && j - i < 2 && src[j] in "rRbBuUfF") j++
  return j < src.length && (src[j] == '\'' || src[j] == '"') && (j == i || !(i > 0 && (src[i - 1].isLetterOrDigit() || src[i - 1] == '_')))
}

private fun stringEnd(src: String, i: Int): Int {
  var j = i
  while (src[j] != '\'' && src[j] != '"') j++
  val q = src[j]
  val triple = src.startsWith("$q$q$q", j)
  j += if (triple) 3 else 1
  while (j < src.length) {
    val c = src[j]
    if (c == '\\') { j += 2; continue }
    if (triple && src.startsWith("$q$q$q", j)) return j + 3
    if (!triple && c == q) return j + 1
    if (!triple && c == '\n') return j
    j++
  }
  return src.length
}

/** The value of one string literal token: quotes and prefix removed, escapes decoded unless raw. */
internal fun stringValue(token: String): String {
  var j = 0
  while (token[j] != '\'' && token[j] != '"') j++
  val prefix = token.substring(0, j).lowercase()
  val q = token[j]
  val triple = token.startsWith("$q$q$q", j)
  val quote = if (triple) 3 else 1
  val body = token.substring(j + quote, maxOf(j + quote, token.length - if (token.length - j >= 2 * quote && token.endsWith(q)) quote else 0))
  if ('r' in prefix) return body
  val sb = StringBuilder()
  var k = 0
  while (k < body.length) {
    val c = body[k]
    if (c == '\\' && k + 1 < body.length) {
      // Only \n, \t, \r, \\, \', \" and a backslash before a line break are decoded here; any
      // other escape keeps its backslash, so \x41 stays as written, where Python and the plug-in's
      // stringValue decode it (\x41 becomes A).
      when (val e = body[k + 1]) {
        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r'); '\\' -> sb.append('\\')
        '\'' -> sb.append('\''); '"' -> sb.append('"'); '\n' -> {}
        else -> sb.append('\\').append(e)
      }
      k += 2
    }
    else { sb.append(c); k++ }
  }
  return sb.toString()
}

// ---------------------------------------------------------------- tree

/** A node of the tree: its range in the file's text, its parent and its children (leaves included). */
abstract class TreeNode : UserDataHolderBase(), PsiElement {
  internal lateinit var file: PyFileImpl
  internal var parentNode: PsiElement? = null
  internal var kids: List<PsiElement> = emptyList()
  internal var startOffset = 0
  internal var endOffset = 0
  internal var firstTok = 0
  internal var lastTok = -1
  /** The parse of the file that made this node ([PyFileImpl.parses]). */
  internal var parse = 0

  override val project: Project get() = file.project
  override val parent: PsiElement? get() = parentNode
  /** The element children, as the host gives them: tokens are left out (they are reached by [firstChild] and [findElementAt]). */
  override val children: Array<PsiElement> get() = kids.filter { it !is PyLeafImpl }.toTypedArray()
  override val firstChild: PsiElement? get() = kids.firstOrNull()
  override val lastChild: PsiElement? get() = kids.lastOrNull()
  override val containingFile: PsiFile get() = file
  override val textRange: TextRange get() = TextRange(startOffset, endOffset)
  override val textOffset: Int get() = startOffset
  override val text: String get() = file.source.substring(startOffset, endOffset)
  override val isValid: Boolean get() = PsiManager.getInstance(project).isCurrent(file) && parse == file.parses

  override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = super<UserDataHolderBase>.getUserData(key)
  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) = super<UserDataHolderBase>.putUserData(key, value)
  override fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
  /**
   * An offset that falls in whitespace or a comment gives the smallest node around it, or null
   * past the end, because no whitespace or comment leaves are built; the platform gives the
   * whitespace or comment element there.
   */
  override fun findElementAt(offset: Int): PsiElement? = locate(startOffset + offset)

  internal fun locate(offset: Int): PsiElement? {
    if (offset < startOffset || offset >= endOffset) return null
    for (kid in kids) if (kid.textRange.contains(offset)) return (kid as TreeNode).locate(offset) ?: kid
    return this
  }

  override fun toString(): String = "${javaClass.simpleName}(${text.take(40)})"
}

/** A token of the tree (name, keyword, literal or operator). */
class PyLeafImpl internal constructor() : TreeNode()

abstract class PyElementImpl : TreeNode(), PyElement {
  override val name: String? get() = null
  override fun accept(visitor: PsiElementVisitor) { if (visitor is PyElementVisitor) acceptPy(visitor) else visitor.visitElement(this) }
  /**
   * Node types without their own override, such as functions, targets, imports and decorators,
   * reach only visitPyElement here, where the plug-in calls the visitor's method for each type,
   * such as visitPyFunction.
   */
  internal open fun acceptPy(visitor: PyElementVisitor) = visitor.visitPyElement(this)
  internal fun leafAt(tok: Int): PsiElement? = kids.firstOrNull { it is PyLeafImpl && (it as TreeNode).firstTok == tok }
}

/** Statements, functions, classes and targets: their dotted name as seen from the file's roots. */
internal fun qualifiedNameOf(element: PyElementImpl, name: String?): String? {
  name ?: return null
  var p = element.parent
  while (p != null && p !is PyFile && p !is PyClass && p !is PyFunction) p = p.parent
  return when (p) {
    is PyFile -> p.virtualFile.let { PyResolver.qName(p.project, it) }?.let { if (it.components.isEmpty()) name else "$it.$name" }
    is PyClass -> p.qualifiedName?.let { "$it.$name" }
    else -> null
  }
}

open class PyGenericExpressionImpl : PyElementImpl(), PyExpression
class PyNumericLiteralExpressionImpl : PyGenericExpressionImpl(), PyLiteralExpression
class PyGenericStatementImpl : PyElementImpl(), PyStatement
class PyStatementListImpl : PyElementImpl(), PyStatementList {
  val statements: List<PyStatement> get() = kids.filterIsInstance<PyStatement>()
}

class PyReferenceExpressionImpl internal constructor(override val qualifier: PyExpression?) : PyElementImpl(), PyReferenceExpression {
  override fun acceptPy(visitor: PyElementVisitor) = visitor.visitPyReferenceExpression(this)
  override val name: String? get() = file.toks[lastTok].text
  override val reference: PsiPolyVariantReference = object : PsiPolyVariantReference {
    override val element: PsiElement get() = this@PyReferenceExpressionImpl
    override fun resolve(): PsiElement? = multiResolve(false).firstOrNull()?.element
    // Renaming always throws here; the plug-in's reference renames the name it points at.
    override fun handleElementRename(newElementName: String): PsiElement = throw com.intellij.util.IncorrectOperationException("rename is not supported here")
    // The incompleteCode flag is ignored here and the same lookup runs either way, unlike the
    // plug-in's reference, which takes it into account.
    override fun multiResolve(incompleteCode: Boolean): Array<out RatedResolveResult> =
      PyResolver.resolveReference(this@PyReferenceExpressionImpl, 0).map { RatedResolveResult(it) }.toTypedArray()
  }
}

class PyTargetExpressionImpl internal constructor(override val qualifier: PyExpression?) : PyElementImpl(), PyTargetExpression {
  override val name: String? get() = file.toks[lastTok].text
  override val nameIdentifier: PsiElement? get() = leafAt(lastTok)
  override val textOffset: Int get() = file.toks[lastTok].start
  override val qualifiedName: String? get() = if (qualifier != null) null else qualifiedNameOf(this, name)
  /**
   * For a target inside a tuple or list, such as a in a, b = 1, 2, this gives the whole right side
   * (1, 2); the plug-in maps each target to its own value (1).
   */
  override fun findAssignedValue(): PyExpression? {
    var p = parent
    while (p is PyTupleExpression || p is PyParenthesizedExpression || p is PyListLiteralExpression) p = p.parent
    return when (p) {
      is PyAssignmentStatement -> p.assignedValue
      else -> null
    }
  }
}

class PyCallExpressionImpl internal constructor(override val callee: PyExpression?, override val argumentList: PyArgumentList?) : PyElementImpl(), PyCallExpression {
  override fun acceptPy(visitor: PyElementVisitor) = visitor.visitPyCallExpression(this)
  /** The dotted name of the callee after the file's imports. */
  val calleeFullName: String? get() = fullName(callee)
}

/** The dotted name [expression] stands for after its file's imports, e.g. `django.db.models.Model` for `models.Model`. */
internal fun fullName(expression: PyExpression?): String? {
  val reference = expression as? PyReferenceExpression ?: return null
  return (PyResolver.importedQName(reference) ?: reference.asQualifiedName())?.toString()
}

class PyDecoratorImpl internal constructor(override val callee: PyExpression?, override val argumentList: PyArgumentList?) : PyElementImpl(), PyDecorator {
  override val name: String? get() = (callee as? PyReferenceExpression)?.name
}

class PyDecoratorListImpl : PyElementImpl(), PyDecoratorList {
  override val decorators: Array<PyDecorator> get() = kids.filterIsInstance<PyDecorator>().toTypedArray()
}

class PyArgumentListImpl : PyElementImpl(), PyArgumentList {
  override val arguments: Array<PyExpression> get() = kids.filterIsInstance<PyExpression>().toTypedArray()
}

class PyKeywordArgumentImpl internal constructor(override val valueExpression: PyExpression?) : PyElementImpl(), PyKeywordArgument {
  override val keyword: String? get() = file.toks[firstTok].text
}

class PyStarArgumentImpl : PyGenericExpressionImpl(), PyStarArgument

class PyStringLiteralExpressionImpl : PyElementImpl(), PyStringLiteralExpression {
  override fun acceptPy(visitor: PyElementVisitor) = visitor.visitPyStringLiteralExpression(this)
  override val stringValue: String get() = (firstTok..lastTok).joinToString("") { stringValue(file.toks[it].text) }
}

class PyBoolLiteralExpressionImpl : PyElementImpl(), PyBoolLiteralExpression {
  override val value: Boolean get() = file.toks[firstTok].text == "True"
}

class PyListLiteralExpressionImpl : PyElementImpl(), PyListLiteralExpression {
  override val elements: Array<PyExpression> get() = kids.filterIsInstance<PyExpression>().toTypedArray()
}

class PyTupleExpressionImpl : PyElementImpl(), PyTupleExpression {
  override val elements: Array<PyExpression> get() = kids.filterIsInstance<PyExpression>().toTypedArray()
}

class PyParenthesizedExpressionImpl : PyElementImpl(), PyParenthesizedExpression {
  override val containedExpression: PyExpression? get() = kids.filterIsInstance<PyExpression>().firstOrNull()
}

class PyKeyValueExpressionImpl internal constructor(override val key: PyExpression, override val value: PyExpression?) : PyElementImpl(), PyKeyValueExpression

class PyDictLiteralExpressionImpl : PyElementImpl(), PyDictLiteralExpression {
  val components: Array<PyExpression> get() = kids.filterIsInstance<PyExpression>().toTypedArray()
}

class PyImportElementImpl internal constructor(
  internal val importedQName: QualifiedName,
  override val asNameElement: PyTargetExpression?,
) : PyElementImpl(), PyImportElement {
  override val visibleName: String?
    get() = asNameElement?.name ?: if (parent is PyFromImportStatement) importedQName.lastComponent else importedQName.firstComponent
}

class PyFromImportStatementImpl internal constructor(internal val level: Int, internal val source: QualifiedName, override val isStarImport: Boolean) :
  PyElementImpl(), PyFromImportStatement {
  override val importElements: Array<PyImportElement> get() = kids.filterIsInstance<PyImportElement>().toTypedArray()
  override val fullyQualifiedObjectNames: List<String>
    get() = if (isStarImport) listOf("$source.*") else importElements.map { "$source.${(it as PyImportElementImpl).importedQName}" }
}

class PyImportStatementImpl : PyElementImpl(), PyImportStatement {
  override val importElements: Array<PyImportElement> get() = kids.filterIsInstance<PyImportElement>().toTypedArray()
  override val fullyQualifiedObjectNames: List<String> get() = importElements.map { (it as PyImportElementImpl).importedQName.toString() }
}

class PyAssignmentStatementImpl : PyElementImpl(), PyAssignmentStatement {
  override val targets: Array<PyExpression> get() = kids.filterIsInstance<PyExpression>().dropLast(1).toTypedArray()
  override val assignedValue: PyExpression? get() = kids.filterIsInstance<PyExpression>().lastOrNull()
  override fun acceptPy(visitor: PyElementVisitor) = visitor.visitPyAssignmentStatement(this)
}

class PyAugAssignmentStatementImpl : PyElementImpl(), PyAugAssignmentStatement {
  override val target: PyExpression get() = kids.filterIsInstance<PyExpression>().first()
  override val value: PyExpression? get() = kids.filterIsInstance<PyExpression>().getOrNull(1)
  override fun acceptPy(visitor: PyElementVisitor) = visitor.visitPyAugAssignmentStatement(this)
}

class PyExpressionStatementImpl : PyElementImpl(), PyExpressionStatement {
  override val expression: PyExpression get() = kids.filterIsInstance<PyExpression>().first()
}

class PyFunctionImpl internal constructor(private val nameTok: Int) : PyElementImpl(), PyFunction {
  override val name: String? get() = file.toks[nameTok].text
  override val nameIdentifier: PsiElement? get() = leafAt(nameTok)
  override val textOffset: Int get() = file.toks[nameTok].start
  override val decoratorList: PyDecoratorList? get() = kids.filterIsInstance<PyDecoratorList>().firstOrNull()
  override val qualifiedName: String? get() = qualifiedNameOf(this, name)
  override val containingClass: PyClass? get() = (parent as? PyStatementListImpl)?.parent as? PyClass
}

class PyClassImpl internal constructor(private val nameTok: Int) : PyElementImpl(), PyClass {
  override val name: String? get() = file.toks[nameTok].text
  override val nameIdentifier: PsiElement? get() = leafAt(nameTok)
  override val textOffset: Int get() = file.toks[nameTok].start
  override val decoratorList: PyDecoratorList? get() = kids.filterIsInstance<PyDecoratorList>().firstOrNull()
  override val qualifiedName: String? get() = qualifiedNameOf(this, name)
  internal val body: List<PyStatement> get() = kids.filterIsInstance<PyStatementListImpl>().firstOrNull()?.statements.orEmpty()
  override val methods: Array<PyFunction> get() = body.filterIsInstance<PyFunction>().toTypedArray()
  override val superClassExpressions: Array<PyExpression>
    get() = kids.filterIsInstance<PyArgumentList>().firstOrNull()?.arguments?.filter { it !is PyKeywordArgument }?.toTypedArray() ?: emptyArray()
  override val superClassExpressionList: PyArgumentList? get() = kids.filterIsInstance<PyArgumentList>().firstOrNull()
  override val statementList: PyStatementList get() = kids.filterIsInstance<PyStatementListImpl>().first()
  override val nestedClasses: Array<PyClass> get() = body.filterIsInstance<PyClass>().toTypedArray()
  /** Dotted names of the bases as written, after the file's imports. */
  val superClassNames: List<String> get() = superClassExpressions.mapNotNull { fullName(it) }
  override fun acceptPy(visitor: PyElementVisitor) = visitor.visitPyClass(this)

  override fun findMethodByName(name: String?, inherited: Boolean, context: TypeEvalContext?): PyFunction? =
    (if (inherited) getAncestorClasses(context) else listOf(this)).firstNotNullOfOrNull { c -> c.methods.firstOrNull { it.name == name } }

  /**
   * The list starts with the class itself and follows the bases depth-first as they resolve,
   * stopping once it passes 64 classes; the plug-in's list leaves the class out and follows the
   * method resolution order.
   */
  override fun getAncestorClasses(context: TypeEvalContext?): List<PyClass> {
    val result = LinkedHashSet<PyClass>()
    fun walk(c: PyClass) {
      if (!result.add(c) || result.size > 64) return
      c.superClassExpressions.filterIsInstance<PyReferenceExpression>().forEach { e ->
        e.reference.multiResolve(false).mapNotNull { it.element as? PyClass }.forEach(::walk)
      }
    }
    walk(this)
    return result.toList()
  }
}

/**
 * A Python file; with a [dialect], the code of a notebook in that dialect of Python, whose cell marker
 * lines are top-level [PyCellHeaderImpl] nodes of the element type [cellHeader].
 */
class PyFileImpl(override val project: Project, override val virtualFile: VirtualFile, source: String,
                 private val dialect: com.intellij.lang.Language? = null,
                 internal val cellHeader: com.intellij.psi.tree.IElementType? = null) : PyElementImpl(), PyFile {
  /** The text the tree is built from; [reparse] builds the tree again, in this same file, from a newer text. */
  var source: String = source
    private set
  internal var toks: List<Tok> = tokenize(source, cellHeader != null)
    private set
  /** How often the tree was built again: nodes of an older tree are no longer valid. */
  internal var parses = 0
    private set

  init {
    file = this
    Parser(this).parseFile()
  }

  internal fun reparse(text: String) {
    source = text
    toks = tokenize(text, cellHeader != null)
    parses++
    cachedBindings = null
    Parser(this).parseFile()
  }

  override val name: String get() = virtualFile.name
  override val language: com.intellij.lang.Language get() = dialect ?: super<PyFile>.language
  override val containingFile: PsiFile get() = this
  override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = super<PyElementImpl>.getUserData(key)
  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) = super<PyElementImpl>.putUserData(key, value)
  override val parent: PsiElement? get() = null
  override val textOffset: Int get() = 0
  override val statements: List<PyStatement> get() = kids.filterIsInstance<PyStatement>()
  override val fromImports: List<PyFromImportStatement> get() = statements.filterIsInstance<PyFromImportStatement>()
  override val importTargets: List<PyImportElement> get() = statements.filterIsInstance<PyImportStatement>().flatMap { it.importElements.toList() }
  override val topLevelAttributes: List<PyTargetExpression>
    get() = statements.flatMap { s ->
      when (s) {
        is PyAssignmentStatement -> s.targets.flatMap { targetsIn(it) }
        is PyAugAssignmentStatement -> targetsIn(s.target)
        else -> emptyList()
      }
    }
  override val topLevelFunctions: List<PyFunction> get() = statements.filterIsInstance<PyFunction>()
  override val topLevelClasses: List<PyClass> get() = statements.filterIsInstance<PyClass>()

  private fun targetsIn(e: PsiElement): List<PyTargetExpression> = when (e) {
    is PyTargetExpression -> if (e.qualifier == null) listOf(e) else emptyList()
    is PyTupleExpression, is PyParenthesizedExpression, is PyListLiteralExpression -> e.children.flatMap { targetsIn(it) }
    else -> emptyList()
  }

  /** The top-level bindings of the file: imports, assignments, functions and classes; a later one wins. */
  private var cachedBindings: Map<String, PsiElement>? = null
  internal val bindings: Map<String, PsiElement> get() = cachedBindings ?: computeBindings().also { cachedBindings = it }

  private fun computeBindings(): Map<String, PsiElement> {
    val map = LinkedHashMap<String, PsiElement>()
    fun add(statements: List<PsiElement>) {
      for (s in statements) when (s) {
        is PyImportStatement, is PyFromImportStatement -> (s as PyElementImpl).kids.filterIsInstance<PyImportElement>().forEach { ie -> ie.visibleName?.let { map[it] = ie } }
        is PyAssignmentStatement -> s.targets.flatMap { targetsIn(it) }.forEach { t -> t.name?.let { map[it] = t } }
        is PyFunction -> s.name?.let { map[it] = s }
        is PyClass -> s.name?.let { map[it] = s }
        is PyGenericStatementImpl -> add(s.kids.filterIsInstance<PyStatementListImpl>().flatMap { it.statements })
      }
    }
    add(statements)
    return map
  }

  override fun multiResolveName(name: String): List<RatedResolveResult> = PyResolver.resolveName(this, name, 0).map { RatedResolveResult(it) }
}

/** The marker line that starts a notebook cell. */
class PyCellHeaderImpl internal constructor(private val type: com.intellij.psi.tree.IElementType) : TreeNode() {
  override val node: com.intellij.lang.ASTNode = object : com.intellij.lang.ASTNode { override val elementType = type }
}

/** An import of a module that resolves to no file (a namespace folder); the parser makes none. */
abstract class PyImportedModule : PyElementImpl() {
  abstract val importedPrefix: QualifiedName
}

// ---------------------------------------------------------------- parser

private class ParseError : RuntimeException(null, null, false, false)

private val COMPOUND = setOf("if", "elif", "else", "for", "while", "try", "except", "finally", "with")
private val SIMPLE_KEYWORDS = setOf("return", "pass", "break", "continue", "raise", "del", "global", "nonlocal", "assert", "yield", "print", "exec")
private val BINARY = listOf(setOf("or"), setOf("and"), setOf("<", ">", "==", ">=", "<=", "!=", "<>", "in", "not", "is"),
                            setOf("|"), setOf("^"), setOf("&"), setOf("<<", ">>"), setOf("+", "-"), setOf("*", "/", "//", "%", "@"))
private val AUG_OPS = setOf("+=", "-=", "*=", "/=", "//=", "%=", "**=", ">>=", "<<=", "&=", "^=", "|=", "@=")

private class Parser(val file: PyFileImpl) {
  val toks = file.toks
  var pos = 0

  val cur: Tok get() = toks[pos]
  fun at(text: String) = cur.text == text && (cur.type == T.OP || cur.type == T.NAME)
  fun atType(t: T) = cur.type == t
  fun next(): Tok = toks[pos].also { if (pos < toks.size - 1) pos++ }
  fun expect(text: String) { if (!at(text)) throw ParseError(); next() }

  /** Completes [node] over the tokens from [start] to the current position, with [parts] and the leaves between them. */
  fun <N : TreeNode> done(node: N, start: Int, parts: List<TreeNode?>): N {
    node.file = file
    node.parse = file.parses
    node.firstTok = start
    node.lastTok = pos - 1
    var s = start
    while (s < pos && toks[s].type in setOf(T.NEWLINE, T.INDENT, T.DEDENT)) s++
    var e = pos - 1
    while (e > s && toks[e].type in setOf(T.NEWLINE, T.INDENT, T.DEDENT, T.EOF)) e--
    node.startOffset = if (s < pos) toks[s].start else toks[start].start
    node.endOffset = if (s < pos) toks[e].end else node.startOffset
    val subs = parts.filterNotNull()
    val covered = BooleanArray(pos - start + 1)
    for (p in subs) for (k in p.firstTok..p.lastTok) if (k - start in covered.indices) covered[k - start] = true
    val leaves = (start until pos).filter { !covered[it - start] && toks[it].type !in setOf(T.NEWLINE, T.INDENT, T.DEDENT, T.EOF) }.map { k ->
      PyLeafImpl().also { it.file = file; it.parse = file.parses; it.firstTok = k; it.lastTok = k; it.startOffset = toks[k].start; it.endOffset = toks[k].end }
    }
    node.kids = (subs + leaves).sortedBy { it.startOffset }
    node.kids.forEach { (it as TreeNode).parentNode = node }
    return node
  }

  fun parseFile() {
    val parts = mutableListOf<TreeNode?>()
    while (!atType(T.EOF)) {
      if (atType(T.NEWLINE) || atType(T.INDENT) || atType(T.DEDENT)) { next(); continue }
      if (atType(T.CELL)) { val start = pos; next(); parts += done(PyCellHeaderImpl(file.cellHeader!!), start, emptyList()); continue }
      parts += statement()
    }
    pos = toks.size
    done(file, 0, parts)
    file.startOffset = 0
    file.endOffset = file.source.length
  }

  fun statement(): TreeNode {
    val start = pos
    return try {
      when {
        at("@") -> decorated()
        at("def") -> function(start, null)
        at("async") && toks[pos + 1].text == "def" -> { next(); function(start, null) }
        at("class") -> klass(start, null)
        at("from") -> fromImport()
        at("import") -> import()
        cur.type == T.NAME && cur.text in COMPOUND || (at("async") && toks[pos + 1].text in setOf("for", "with")) -> compound()
        else -> simpleStatements()
      }
    }
    catch (e: ParseError) {
      pos = start
      var depth = 0
      while (!atType(T.EOF) && !(atType(T.NEWLINE) && depth == 0)) {
        if (atType(T.INDENT)) depth++
        if (atType(T.DEDENT)) { if (depth == 0) break; depth-- }
        next()
      }
      if (atType(T.NEWLINE)) next()
      done(PyGenericStatementImpl(), start, emptyList())
    }
  }

  fun suite(): PyStatementListImpl {
    val start = pos
    val parts = mutableListOf<TreeNode?>()
    if (atType(T.NEWLINE)) {
      next()
      while (atType(T.NEWLINE)) next()
      if (!atType(T.INDENT)) return done(PyStatementListImpl(), start, parts)
      next()
      while (!atType(T.DEDENT) && !atType(T.EOF)) {
        if (atType(T.NEWLINE)) { next(); continue }
        parts += statement()
      }
      if (atType(T.DEDENT)) next()
    }
    else parts += simpleStatements()
    return done(PyStatementListImpl(), start, parts)
  }

  fun decorated(): TreeNode {
    val start = pos
    val decorators = mutableListOf<TreeNode?>()
    val listStart = pos
    while (at("@")) {
      val ds = pos
      next()
      var callee: PyExpression = reference(null)
      while (at(".")) { next(); callee = reference(callee as TreeNode, ds + 1) }
      var args: PyArgumentListImpl? = null
      if (at("(")) args = arguments()
      if (!atType(T.NEWLINE)) {
        // any other decorator expression
        while (!atType(T.NEWLINE) && !atType(T.EOF)) next()
      }
      decorators += done(PyDecoratorImpl(callee, args), ds, listOf(callee as TreeNode, args))
      if (atType(T.NEWLINE)) next()
    }
    val list = done(PyDecoratorListImpl(), listStart, decorators)
    if (at("async")) next()
    return when {
      at("def") -> function(start, list)
      at("class") -> klass(start, list)
      else -> throw ParseError()
    }
  }

  fun function(start: Int, decorators: PyDecoratorListImpl?): TreeNode {
    expect("def")
    if (!atType(T.NAME)) throw ParseError()
    val nameTok = pos
    next()
    skipBalanced("(", ")")
    if (at("->")) { next(); while (!at(":") && !atType(T.NEWLINE)) next() }
    expect(":")
    val body = suite()
    return done(PyFunctionImpl(nameTok), start, listOf(decorators, body))
  }

  fun klass(start: Int, decorators: PyDecoratorListImpl?): TreeNode {
    expect("class")
    if (!atType(T.NAME)) throw ParseError()
    val nameTok = pos
    next()
    var bases: PyArgumentListImpl? = null
    if (at("(")) bases = arguments()
    expect(":")
    val body = suite()
    return done(PyClassImpl(nameTok), start, listOf(decorators, bases, body))
  }

  fun skipBalanced(open: String, close: String) {
    expect(open)
    var depth = 1
    while (depth > 0 && !atType(T.EOF)) {
      if (at(open)) depth++
      if (at(close)) depth--
      next()
    }
  }

  fun dottedName(): List<String> {
    val names = mutableListOf<String>()
    if (!atType(T.NAME)) return names
    names += next().text
    while (at(".") && toks[pos + 1].type == T.NAME) { next(); names += next().text }
    return names
  }

  fun fromImport(): TreeNode {
    val start = pos
    expect("from")
    var level = 0
    while (at(".") || at("...")) level += next().text.length
    val source = QualifiedName.fromComponents(if (at("import")) emptyList() else dottedName())
    expect("import")
    val parts = mutableListOf<TreeNode?>()
    var star = false
    val paren = at("(")
    if (paren) next()
    if (at("*")) { next(); star = true }
    else while (atType(T.NAME)) {
      val es = pos
      val name = next().text
      var alias: PyTargetExpressionImpl? = null
      if (at("as")) { next(); alias = target() }
      parts += done(PyImportElementImpl(QualifiedName.fromComponents(listOf(name)), alias), es, listOf(alias))
      if (at(",")) next() else break
    }
    if (paren) expect(")")
    endOfStatement()
    return done(PyFromImportStatementImpl(level, source, star), start, parts)
  }

  fun import(): TreeNode {
    val start = pos
    expect("import")
    val parts = mutableListOf<TreeNode?>()
    while (atType(T.NAME)) {
      val es = pos
      val qn = QualifiedName.fromComponents(dottedName())
      var alias: PyTargetExpressionImpl? = null
      if (at("as")) { next(); alias = target() }
      parts += done(PyImportElementImpl(qn, alias), es, listOf(alias))
      if (at(",")) next() else break
    }
    endOfStatement()
    return done(PyImportStatementImpl(), start, parts)
  }

  fun target(): PyTargetExpressionImpl {
    val s = pos
    if (!atType(T.NAME)) throw ParseError()
    next()
    return done(PyTargetExpressionImpl(null), s, emptyList())
  }

  fun endOfStatement() {
    if (at(";")) { next(); return }
    if (atType(T.NEWLINE)) next() else if (!atType(T.EOF) && !atType(T.DEDENT)) throw ParseError()
  }

  fun compound(): TreeNode {
    val start = pos
    var depth = 0
    while (!(at(":") && depth == 0) && !atType(T.NEWLINE) && !atType(T.EOF)) {
      if (at("(") || at("[") || at("{")) depth++
      if (at(")") || at("]") || at("}")) depth--
      next()
    }
    expect(":")
    val body = suite()
    return done(PyGenericStatementImpl(), start, listOf(body))
  }

  fun simpleStatements(): TreeNode {
    val start = pos
    val first = simpleStatement()
    if (atType(T.NEWLINE) || atType(T.EOF) || atType(T.DEDENT)) {
      if (atType(T.NEWLINE)) next()
      return first
    }
    val parts = mutableListOf<TreeNode?>(first)
    while (!atType(T.NEWLINE) && !atType(T.EOF) && !atType(T.DEDENT)) parts += simpleStatement()
    if (atType(T.NEWLINE)) next()
    return done(PyGenericStatementImpl(), start, parts)
  }

  fun simpleStatement(): TreeNode {
    val start = pos
    if (cur.type == T.NAME && cur.text in SIMPLE_KEYWORDS && !(toks[pos + 1].type == T.OP && toks[pos + 1].text in setOf("=", ".", "(", "["))) {
      next()
      val parts = mutableListOf<TreeNode?>()
      while (!at(";") && !atType(T.NEWLINE) && !atType(T.EOF)) {
        if (at(",") || at("from") || at("import")) { next(); continue }
        parts += exprList()
      }
      if (at(";")) next()
      return done(PyGenericStatementImpl(), start, parts)
    }
    val first = exprList()
    val node: TreeNode = when {
      at("=") -> {
        val exprs = mutableListOf<TreeNode>(first)
        while (at("=")) { next(); exprs += if (at("yield")) yieldExpr() else exprList() }
        val converted = exprs.dropLast(1).map { toTarget(it) } + exprs.last()
        done(PyAssignmentStatementImpl(), start, converted)
      }
      cur.type == T.OP && cur.text in AUG_OPS -> {
        next()
        val value = if (at("yield")) yieldExpr() else exprList()
        done(PyAugAssignmentStatementImpl(), start, listOf(toTarget(first), value))
      }
      at(":") -> {
        next()
        val annotation = test()
        if (at("=")) {
          next()
          val value = exprList()
          done(PyAssignmentStatementImpl(), start, listOf(toTarget(first), value))
        }
        else done(PyGenericStatementImpl(), start, listOf(first, annotation))
      }
      else -> done(PyExpressionStatementImpl(), start, listOf(first))
    }
    if (at(";")) next()
    return node
  }

  fun yieldExpr(): TreeNode {
    val start = pos
    next()
    val parts = mutableListOf<TreeNode?>()
    if (!atType(T.NEWLINE) && !at(")") && !at(";")) { if (at("from")) next(); parts += exprList() }
    return done(PyGenericExpressionImpl(), start, parts)
  }

  /** Rebuilds a reference (or a tuple of them) assigned to as a target. */
  fun toTarget(e: TreeNode): TreeNode = when (e) {
    is PyReferenceExpressionImpl -> PyTargetExpressionImpl(e.qualifier).also { t ->
      t.file = file; t.parse = e.parse; t.firstTok = e.firstTok; t.lastTok = e.lastTok; t.startOffset = e.startOffset; t.endOffset = e.endOffset
      t.kids = e.kids; t.kids.forEach { (it as TreeNode).parentNode = t }
    }
    is PyTupleExpressionImpl, is PyParenthesizedExpressionImpl, is PyListLiteralExpressionImpl -> e.also { n ->
      n.kids = n.kids.map { k -> toTarget(k as TreeNode).also { it.parentNode = n } }
    }
    else -> e
  }

  /** `a, b` without parentheses is a tuple. */
  fun exprList(): TreeNode {
    val start = pos
    val first = test(star = true)
    if (!at(",")) return first
    val parts = mutableListOf<TreeNode?>(first)
    while (at(",")) {
      next()
      if (atType(T.NEWLINE) || at("=") || at(")") || at(";") || atType(T.EOF) || (cur.type == T.OP && cur.text in AUG_OPS)) break
      parts += test(star = true)
    }
    return done(PyTupleExpressionImpl(), start, parts)
  }

  fun test(star: Boolean = false): TreeNode {
    val start = pos
    if (at("lambda")) {
      next()
      while (!at(":")) { if (atType(T.EOF) || atType(T.NEWLINE)) throw ParseError(); next() }
      next()
      val body = test()
      return done(PyGenericExpressionImpl(), start, listOf(body))
    }
    if (star && (at("*") || at("**"))) {
      next()
      return done(PyStarArgumentImpl(), start, listOf(binary(0)))
    }
    val e = binary(0)
    if (at("if") ) {
      next()
      val cond = binary(0)
      expect("else")
      val other = test()
      return done(PyGenericExpressionImpl(), start, listOf(e, cond, other))
    }
    if (at(":=")) {
      next()
      return done(PyGenericExpressionImpl(), start, listOf(e, test()))
    }
    return e
  }

  fun binary(level: Int): TreeNode {
    if (level >= BINARY.size) return unary()
    val start = pos
    if (level == 2 && at("not")) {
      next()
      return done(PyGenericExpressionImpl(), start, listOf(binary(level)))
    }
    var left = binary(level + 1)
    while ((cur.type == T.OP || cur.type == T.NAME) && cur.text in BINARY[level] && !(cur.text == "not" && toks[pos + 1].text != "in")) {
      next()
      if (at("not") || at("in")) next()
      val right = binary(level + 1)
      left = done(PyGenericExpressionImpl(), start, listOf(left, right))
    }
    return left
  }

  fun unary(): TreeNode {
    val start = pos
    if (at("-") || at("+") || at("~") || at("await")) {
      next()
      return done(PyGenericExpressionImpl(), start, listOf(unary()))
    }
    val e = primary()
    if (at("**")) {
      next()
      return done(PyGenericExpressionImpl(), start, listOf(e, unary()))
    }
    return e
  }

  fun reference(qualifier: TreeNode?, start: Int = pos): PyReferenceExpressionImpl {
    if (!atType(T.NAME)) throw ParseError()
    next()
    return done(PyReferenceExpressionImpl(qualifier as PyExpression?), if (qualifier != null) qualifier.firstTok else start, listOf(qualifier))
  }

  fun primary(): TreeNode {
    val start = pos
    var e = atom()
    while (true) {
      e = when {
        at(".") -> { next(); reference(e, start) }
        at("(") -> { val args = arguments(); done(PyCallExpressionImpl(e as PyExpression, args), start, listOf(e, args)) }
        at("[") -> { val index = bracketed("[", "]"); done(PyGenericExpressionImpl(), start, listOf(e) + index) }
        else -> return e
      }
    }
  }

  /** The expressions between [open] and [close], separated by commas, colons or comprehension words. */
  fun bracketed(open: String, close: String): List<TreeNode> {
    expect(open)
    val parts = mutableListOf<TreeNode>()
    while (!at(close)) {
      if (atType(T.EOF)) throw ParseError()
      if (at(",") || at(":") || at("for") || at("in") || at("if") || at("async")) { next(); continue }
      parts += test(star = true)
    }
    next()
    return parts
  }

  fun isComprehension(from: Int): Boolean {
    var depth = 0
    var k = from
    while (k < toks.size) {
      val t = toks[k]
      if (t.type == T.OP && t.text in setOf("(", "[", "{")) depth++
      if (t.type == T.OP && t.text in setOf(")", "]", "}")) { if (depth == 0) return false; depth-- }
      if (depth == 0 && t.type == T.NAME && t.text == "for") return true
      if (t.type == T.EOF) return false
      k++
    }
    return false
  }

  fun atom(): TreeNode {
    val start = pos
    val t = cur
    return when {
      t.type == T.STRING -> { while (atType(T.STRING)) next(); done(PyStringLiteralExpressionImpl(), start, emptyList()) }
      t.type == T.NUMBER -> { next(); done(PyNumericLiteralExpressionImpl(), start, emptyList()) }
      t.type == T.NAME && (t.text == "True" || t.text == "False") -> { next(); done(PyBoolLiteralExpressionImpl(), start, emptyList()) }
      t.type == T.NAME && t.text == "None" -> { next(); done(PyGenericExpressionImpl(), start, emptyList()) }
      t.type == T.NAME && t.text == "yield" -> yieldExpr()
      t.type == T.NAME -> reference(null)
      at("...") -> { next(); done(PyGenericExpressionImpl(), start, emptyList()) }
      at("(") -> {
        if (isComprehension(pos + 1)) return done(PyGenericExpressionImpl(), start, bracketed("(", ")"))
        next()
        if (at(")")) { next(); return done(PyTupleExpressionImpl(), start, emptyList()) }
        val inner = if (at("yield")) yieldExpr() else exprList()
        expect(")")
        done(PyParenthesizedExpressionImpl(), start, listOf(inner))
      }
      at("[") -> {
        if (isComprehension(pos + 1)) return done(PyGenericExpressionImpl(), start, bracketed("[", "]"))
        done(PyListLiteralExpressionImpl(), start, bracketed("[", "]"))
      }
      at("{") -> {
        if (isComprehension(pos + 1)) return done(PyGenericExpressionImpl(), start, bracketed("{", "}"))
        next()
        val parts = mutableListOf<TreeNode?>()
        var dict = at("}")
        while (!at("}")) {
          if (atType(T.EOF)) throw ParseError()
          if (at(",")) { next(); continue }
          val ks = pos
          if (at("**")) { next(); parts += done(PyStarArgumentImpl(), ks, listOf(binary(0))); dict = true; continue }
          val key = test(star = true)
          if (at(":")) {
            next()
            dict = true
            val value = test()
            parts += done(PyKeyValueExpressionImpl(key as PyExpression, value as PyExpression), ks, listOf(key, value))
          }
          else parts += key
        }
        next()
        done(if (dict) PyDictLiteralExpressionImpl() else PyGenericExpressionImpl(), start, parts)
      }
      else -> throw ParseError()
    }
  }

  fun arguments(): PyArgumentListImpl {
    val start = pos
    if (isComprehension(pos + 1)) return done(PyArgumentListImpl(), start, bracketed("(", ")"))
    expect("(")
    val parts = mutableListOf<TreeNode?>()
    while (!at(")")) {
      if (atType(T.EOF)) throw ParseError()
      if (at(",")) { next(); continue }
      val as0 = pos
      if (atType(T.NAME) && toks[pos + 1].text == "=" && toks[pos + 1].type == T.OP) {
        next(); next()
        val value = test()
        parts += done(PyKeywordArgumentImpl(value as PyExpression), as0, listOf(value))
      }
      else parts += test(star = true)
    }
    next()
    return done(PyArgumentListImpl(), start, parts)
  }
}

// ---------------------------------------------------------------- resolve

internal object PyResolver {
  private const val MAX_DEPTH = 12

  /** The folders imports are looked up in: the project's folder, then the interpreter's sys.path. */
  fun roots(project: Project): List<String> = listOfNotNull(project.basePath) + PythonInterpreter.sysPath()

  fun qName(project: Project, file: VirtualFile): QualifiedName? {
    val root = roots(project).filter { file.path.startsWith("$it/") }.maxByOrNull { it.length } ?: return null
    val parts = file.path.removePrefix("$root/").removeSuffix(".py").split('/')
    return QualifiedName.fromComponents(if (parts.last() == "__init__") parts.dropLast(1) else parts)
  }

  fun psi(project: Project, file: VirtualFile?): PyFile? = file?.let { PsiManager.getInstance(project).findFile(it) as? PyFile }

  /** A module: its file, or the folder of a package without `__init__.py`. */
  fun resolveModule(project: Project, from: VirtualFile?, level: Int, components: List<String>): Any? {
    val bases = if (level > 0) {
      var dir = from?.parent
      repeat(level - 1) { dir = dir?.parent }
      listOfNotNull(dir)
    }
    else roots(project).mapNotNull { LocalFileSystem.getInstance().findFileByPath(it) }
    for (base in bases) {
      var found: Any? = base
      for (c in components) found = found?.let { submodule(project, it, c) }
      if (found != null) return if (found is VirtualFile) (psi(project, found.findChild("__init__.py")) ?: found) else found
    }
    return null
  }

  private fun submodule(project: Project, container: Any, name: String): Any? {
    val dir = when (container) {
      is VirtualFile -> container
      is PyFile -> container.virtualFile.takeIf { it.name == "__init__.py" }?.parent
      else -> null
    } ?: return null
    dir.findChild(name)?.takeIf { it.isDirectory }?.let { return it }
    return psi(project, dir.findChild("$name.py"))
  }

  fun resolveName(file: PyFile, name: String, depth: Int): List<PsiElement> {
    if (depth > MAX_DEPTH) return emptyList()
    val binding = (file as? PyFileImpl)?.bindings?.get(name) ?: return emptyList()
    return if (binding is PyImportElementImpl) resolveImport(binding, depth + 1) else listOf(binding)
  }

  fun resolveImport(element: PyImportElementImpl, depth: Int): List<PsiElement> {
    val file = element.containingFile as PyFile
    val statement = element.parent
    val target: Any? = if (statement is PyFromImportStatementImpl) {
      val module = resolveModule(file.project, file.virtualFile, statement.level, statement.source.components) ?: return emptyList()
      return member(file.project, module, element.importedQName.lastComponent ?: return emptyList(), depth)
    }
    else if (element.asNameElement != null) resolveModule(file.project, null, 0, element.importedQName.components)
    else resolveModule(file.project, null, 0, listOfNotNull(element.importedQName.firstComponent))
    return listOfNotNull(target as? PsiElement)
  }

  fun member(project: Project, container: Any, name: String, depth: Int): List<PsiElement> {
    if (depth > MAX_DEPTH) return emptyList()
    when (container) {
      is PyFile -> resolveName(container, name, depth).ifEmpty { listOfNotNull(submodule(project, container, name) as? PsiElement) }.let { return it }
      is VirtualFile -> return listOfNotNull(submodule(project, container, name) as? PsiElement)
      is PyClassImpl -> for (c in container.getAncestorClasses(null)) {
        (c as? PyClassImpl)?.body?.forEach { s ->
          if (s is PyFunction && s.name == name || s is PyClass && s.name == name) return listOf(s)
          if (s is PyAssignmentStatement) s.targets.filterIsInstance<PyTargetExpression>().firstOrNull { it.name == name }?.let { return listOf(it) }
        }
      }
    }
    return emptyList()
  }

  fun resolveReference(ref: PyReferenceExpressionImpl, depth: Int): List<PsiElement> {
    val name = ref.name ?: return emptyList()
    // An unqualified name is looked up only among the file's top-level bindings, so a parameter or
    // a local of a function resolves to a module-level name of the same spelling or to nothing,
    // and a builtin such as len resolves to nothing; the plug-in follows Python's scopes and its
    // builtins.
    val qualifier = ref.qualifier ?: return resolveName(ref.containingFile as PyFile, name, depth)
    // A qualifier that is not a plain chain of names, such as a call or a subscript, gives no
    // result here, and so does self.x, because self is no top-level binding; the plug-in infers
    // the qualifier's type and looks the name up on it.
    val containers: List<Any> = when (qualifier) {
      is PyReferenceExpressionImpl -> resolveReference(qualifier, depth + 1)
      else -> emptyList()
    }
    return containers.flatMap { member(ref.project, it, name, depth + 1) }
  }

  /** The dotted name an imported name was declared under, e.g. `django.urls.path` for `path` after `from django.urls import path`. */
  fun importedQName(ref: PyReferenceExpression): QualifiedName? {
    val names = mutableListOf<String>()
    var e: PyExpression? = ref
    while (e is PyReferenceExpression) { names.add(0, e.name ?: return null); e = e.qualifier }
    if (e != null) return null
    return importedQName(ref.containingFile as? PyFileImpl ?: return null, names)
  }

  /** The same for the dotted name [names] as written in [file]. */
  fun importedQName(file: PyFileImpl, names: List<String>): QualifiedName? {
    val binding = file.bindings[names.first()] as? PyImportElementImpl ?: return null
    val statement = binding.parent
    val base = if (statement is PyFromImportStatementImpl) {
      val source = if (statement.level > 0) {
        (qName(file.project, file.virtualFile)?.components?.let { if (file.name == "__init__.py") it else it.dropLast(1) }?.dropLast(statement.level - 1) ?: return null) + statement.source.components
      }
      else statement.source.components
      source + binding.importedQName.components
    }
    else binding.importedQName.components.let { if (binding.asNameElement != null) it else it.take(1) }
    return QualifiedName.fromComponents(base + names.drop(1))
  }
}

/** The Python interpreter of the project: `host.python`, else the system's, else `python3` on the path. */
object PythonInterpreter {
  val path: String
    get() = System.getProperty("host.python") ?: listOf("/usr/bin/python3").firstOrNull { java.io.File(it).canExecute() } ?: "python3"

  private val cache = java.util.concurrent.ConcurrentHashMap<String, List<String>>()

  fun sysPath(): List<String> = cache.computeIfAbsent(path) { python ->
    runCatching {
      com.jetbrains.python.sdk.PySdkUtil.getProcessOutput(null, arrayOf(python, "-c", "import sys\nfor p in sys.path:\n  print(p)"), 600000)
        .stdout.lines().filter { it.isNotBlank() && java.io.File(it).isDirectory }
    }.getOrDefault(emptyList())
  }
}

/** The value of a constant expression: the text of a string literal, else nothing. */
object PyEvaluator {
  @JvmStatic
  fun <T> evaluate(expression: PyExpression?, resultType: Class<T>): T? {
    // Only a string literal has a value here; a number, a boolean, a list or dict, a concatenation
    // or a name bound to a constant gives null, where the plug-in's evaluator computes these.
    val value: Any? = (expression as? PyStringLiteralExpression)?.stringValue
    return if (resultType.isInstance(value)) resultType.cast(value) else null
  }
}

object PyPsiUtils {
  /** The ancestor of [element] (or [element] itself) whose parent is [parent]; null when [element] is not below [parent]. */
  @JvmStatic
  fun getParentRightBefore(element: PsiElement, parent: PsiElement): PsiElement? {
    var e: PsiElement? = element
    while (e != null && e.parent != parent) e = e.parent
    return e
  }

  /** The next sibling; the trees here hold no whitespace nodes. */
  @JvmStatic
  fun getNextNonWhitespaceSibling(element: PsiElement): PsiElement? = element.nextSibling
}
