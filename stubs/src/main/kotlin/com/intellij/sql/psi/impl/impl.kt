// Stand-in for the host (SQL language plug-in, lexer, parser and PSI): called members only. It reads
// INSERT INTO t [(columns)] VALUES (...), ... | SELECT ..., SELECT, and CREATE TABLE t (column type, ...) whose
// columns the names in the file resolve to; other statements stay plain text.
package com.intellij.sql.psi.impl

import com.intellij.database.model.ObjectKind
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.sql.dialects.SqlLanguageDialectEx
import com.intellij.pom.PomTarget
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.sql.psi.*
import com.intellij.util.containers.JBIterable

object SqlImplUtil {
  @JvmStatic fun getPomTarget(element: PsiElement?): PomTarget? = element as? PomTarget
  @JvmStatic fun sqlChildren(element: PsiElement): JBIterable<PsiElement> = JBIterable.of(*element.children)
  @JvmStatic fun getSqlDialectSafe(element: PsiElement): SqlLanguageDialectEx = (element.containingFile as? SqlFileImpl)?.dialect ?: GENERIC
  @JvmStatic fun resolveQualified(ref: SqlReferenceExpression): List<PsiElement> = listOfNotNull(ref.resolve())
  private val GENERIC = SqlLanguageDialectEx("GenericSQL", com.intellij.database.Dbms.UNKNOWN)
}

/** A parameter value given by name in a call. */
interface SqlNamedParameterValueExpression : SqlExpression

/** A node over [start, end) of its file; a node without children is a leaf token. */
open class SqlNode(var start: Int) : SqlElement, Cloneable {
  var end: Int = start
  override var parent: PsiElement? = null
  var kids = mutableListOf<PsiElement>()
  private var copyable = HashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  override fun <T> getCopyableUserData(key: Key<T>): T? = copyable[key] as T?
  override fun <T> putCopyableUserData(key: Key<T>, value: T?) { if (value == null) copyable.remove(key) else copyable[key] = value }

  /** A deep copy starting at [at], with the copyable user data. */
  fun copyAt(at: Int): SqlNode = (clone() as SqlNode).also { c ->
    c.start = at; c.end = at + end - start; c.copyable = HashMap(copyable)
    c.kids = kids.mapTo(mutableListOf()) { (it as SqlNode).copyAt(at + it.start - start).also { k -> k.parent = c } }
  }

  /**
   * This needs no write action: it only rewrites the file text and shifts offsets. The host checks
   * for write access before it changes PSI.
   */
  override fun replace(newElement: PsiElement): PsiElement {
    val file = containingFile as SqlFileImpl
    val copy = (newElement as SqlNode).copyAt(start)
    val delta = copy.end - end
    file.text = file.text.substring(0, start) + newElement.text + file.text.substring(end)
    fun shift(node: SqlNode) {
      if (node.start >= end && node !== this) node.start += delta
      if (node.end >= end && node !== this) node.end += delta
      node.kids.forEach { shift(it as SqlNode) }
    }
    shift(file)
    (parent as SqlNode).kids.let { it[it.indexOf(this)] = copy }
    copy.parent = parent
    parent = null
    return copy
  }

  override val project: Project get() = containingFile.project
  override val children: Array<PsiElement> get() = kids.toTypedArray()
  override val containingFile: PsiFile get() = generateSequence<PsiElement>(this) { it.parent }.last() as PsiFile
  override val textRange: TextRange get() = TextRange(start, end)
  override val text: String get() = containingFile.text.substring(start, end)
  override fun findElementAt(offset: Int): PsiElement? {
    val at = textRange.startOffset + offset
    val kid = kids.firstOrNull { at >= it.textRange.startOffset && at < it.textRange.endOffset }
    // Spaces and comments have no nodes here, so an offset that falls between tokens gives null.
    // In the host's PSI such an offset gives the whitespace or comment leaf.
    return kid?.findElementAt(at - kid.textRange.startOffset) ?: this.takeIf { kids.isEmpty() && at < end }
  }
  override fun toString(): String = "${javaClass.simpleName}($start,$end)"
}

open class SqlExpressionNode(start: Int) : SqlNode(start), SqlExpression {
  /**
   * Every expression here reports the same unknown type. The host infers types from literals,
   * columns and operators.
   */
  override val sqlType: SqlType get() = Unknown
  private object Unknown : SqlType
}

class SqlErrorNode(start: Int) : SqlNode(start), PsiErrorElement

class SqlReferenceNode(start: Int, kind: ObjectKind) : SqlExpressionNode(start), SqlReferenceExpression, PsiNamedElement {
  override val referenceElementType = SqlReferenceElementType(kind)
  override val qualifierExpression: SqlExpression? get() = if (kids.size > 1) kids[0] as? SqlExpression else null
  override val name: String get() = kids.last().text.trim('"', '`')
  /** A column name resolves to the column of that name that the file (or the fragment's context's file) creates, of the qualifier's table if any. */
  override fun resolve(): PsiElement? {
    // Table and other non-column references resolve to null here, while the host resolves a table
    // name to its table.
    if (referenceElementType.targetKind != ObjectKind.COLUMN) return null
    return createdColumns((qualifierExpression as? SqlReferenceNode)?.name).firstOrNull { it.name.equals(name, true) }
  }
}

/** The columns that the file (or the fragment's context's file) creates, of the table named [table] if any. */
private fun SqlNode.createdColumns(table: String?): List<SqlColumnDefinitionNode> {
  var file = containingFile as SqlFileImpl
  while (true) file = file.context?.containingFile as? SqlFileImpl ?: break
  return file.kids.filterIsInstance<SqlCreateTableNode>().filter { table == null || it.name.equals(table, true) }
    .flatMap { it.kids.filterIsInstance<SqlColumnDefinitionNode>() }
}

class SqlCreateTableNode(start: Int) : SqlNode(start), PsiNamedElement {
  override val name: String get() = kids.firstOrNull { it is SqlReferenceNode }?.let { (it as SqlReferenceNode).name } ?: ""
}

class SqlColumnDefinitionNode(start: Int) : SqlNode(start), PsiNamedElement {
  override val name: String get() = kids.first().text.trim('"', '`')
}

class SqlRowNode(start: Int) : SqlExpressionNode(start), SqlParenthesizedExpression, SqlExpressionList

class SqlValuesNode(start: Int) : SqlExpressionNode(start), SqlValuesExpression {
  override val expressions: JBIterable<SqlExpression> get() = JBIterable.from(kids).filter(SqlExpression::class.java)
}

class SqlSelectNode(start: Int) : SqlNode(start), SqlSelectClause

class SqlQueryNode(start: Int) : SqlExpressionNode(start), SqlQueryExpression {
  override val selectClause: SqlSelectClause? get() = kids.firstOrNull() as? SqlSelectClause
  /** The select items are the columns and their own sources. */
  override val sqlType: SqlType get() = ColumnsType(selectClause?.children?.filterIsInstance<SqlExpression>().orEmpty())
}

class ColumnsType(private val columns: List<PsiElement>) : SqlTableType {
  override val columnCount: Int get() = columns.size
  override fun getColumnElement(i: Int): PsiElement? = columns.getOrNull(i)
  override fun getImmediateSourceColumnElement(i: Int): PsiElement? = columns.getOrNull(i)
}

class SqlReferenceListNode(start: Int) : SqlNode(start), SqlReferenceList {
  override val referenceList: List<SqlReferenceExpression> get() = kids.filterIsInstance<SqlReferenceExpression>()
}

class SqlColumnsListNode(start: Int) : SqlNode(start), SqlTableColumnsList

class SqlInsertNode(start: Int) : SqlNode(start), SqlInsertDmlInstruction {
  override val queryExpression: SqlQueryExpression? get() = kids.firstOrNull { it is SqlQueryExpression } as? SqlQueryExpression
  /** The columns written in the column list; without one, those the file's CREATE TABLE of the target table defines. */
  override val targetType: SqlTableType
    get() = ColumnsType(kids.filterIsInstance<SqlTableColumnsList>().firstOrNull()?.let { c -> c.children.filterIsInstance<SqlReferenceList>().flatMap { it.referenceList } }
                        ?: (kids.firstOrNull { it is SqlReferenceNode } as SqlReferenceNode?)?.let { createdColumns(it.name) }.orEmpty())
}

class SqlInsertStatementNode(start: Int) : SqlNode(start), SqlInsertStatement

/** A fragment that holds one expression, its first child. */
class SqlExpressionCodeFragment(project: Project, text: String, dialect: SqlLanguageDialectEx) : SqlFileImpl(project, text, dialect, true) {
  /**
   * An empty fragment makes this throw, where PsiElement.getFirstChild gives null for an element
   * with no children.
   */
  override val firstChild: PsiElement get() = kids.first()
}

/** A file of SQL statements, parsed from [text]. */
open class SqlFileImpl @JvmOverloads constructor(
  override val project: Project, override var text: String, val dialect: SqlLanguageDialectEx? = null, expression: Boolean = false,
) : SqlNode(0), SqlFile {
  /** Where a fragment's names resolve. */
  override var context: PsiElement? = null
  override val language: Language get() = SqlLanguage
  override val containingFile: PsiFile get() = this
  override val textRange: TextRange get() = TextRange(0, text.length)

  private val tokens = TOKEN.findAll(text).filter { !it.value.isBlank() && !it.value.startsWith("--") }.map { it.range }.toList()
  private var pos = 0

  init {
    end = text.length
    if (expression) expression(this)
    while (pos < tokens.size) statement()
  }

  private fun isName(at: Int = pos) = at < tokens.size && text[tokens[at].first].let { it.isLetter() || it == '_' || it == '"' || it == '`' } &&
    text.substring(tokens[at].first, tokens[at].last + 1).lowercase() !in setOf("and", "or", "not", "is", "null", "as", "from", "like", "in")
  private fun at(word: String) = pos < tokens.size && text.substring(tokens[pos].first, tokens[pos].last + 1).equals(word, true)
  private fun startOf() = if (pos < tokens.size) tokens[pos].first else text.length
  private fun <T : SqlNode> open(node: T, parent: SqlNode): T = node.also { parent.kids += it; it.parent = parent }
  private fun close(node: SqlNode) { node.end = maxOf(node.start, if (pos > 0) tokens[pos - 1].last + 1 else 0) }
  private fun token(parent: SqlNode) { val t = open(SqlNode(tokens[pos].first), parent); pos++; close(t) }
  private fun expect(word: String, parent: SqlNode) { if (at(word)) token(parent) }

  private fun statement() {
    when {
      at("insert") -> insert()
      at("select") -> query(this)
      at("create") && pos + 1 < tokens.size && text.substring(tokens[pos + 1].first).startsWith("table", true) -> createTable()
      else -> while (pos < tokens.size && !at(";")) token(this)
    }
    expect(";", this)
  }

  private fun insert() {
    val statement = open(SqlInsertStatementNode(startOf()), this)
    val dml = open(SqlInsertNode(startOf()), statement)
    token(dml)
    expect("into", dml)
    if (pos < tokens.size && !at("(")) reference(dml, ObjectKind.TABLE)
    if (at("(") && !(pos + 1 < tokens.size && text.substring(tokens[pos + 1].first).startsWith("select", true))) {
      val columns = open(SqlColumnsListNode(startOf()), dml)
      token(columns)
      val refs = open(SqlReferenceListNode(startOf()), columns)
      while (pos < tokens.size && !at(")") && !at(";")) if (at(",")) token(refs) else reference(refs, ObjectKind.COLUMN)
      close(refs)
      expect(")", columns)
      close(columns)
    }
    if (at("values")) {
      val values = open(SqlValuesNode(startOf()), dml)
      token(values)
      while (at("(") || at(",")) if (at(",")) token(values) else row(values)
      close(values)
    }
    else if (at("select")) query(dml)
    close(dml)
    close(statement)
  }

  /** `name` or `qualifier.name`. */
  private fun reference(parent: SqlNode, kind: ObjectKind) {
    var ref = open(SqlReferenceNode(startOf(), kind), parent)
    token(ref)
    close(ref)
    while (at(".") && isName(pos + 1)) {
      parent.kids.remove(ref)
      val qualified = open(SqlReferenceNode(ref.start, kind), parent)
      qualified.kids += ref.also { it.parent = qualified }
      token(qualified); token(qualified)
      close(qualified)
      ref = qualified
    }
  }

  private fun createTable() {
    val table = open(SqlCreateTableNode(startOf()), this)
    token(table); token(table)
    if (pos < tokens.size && !at("(")) reference(table, ObjectKind.TABLE)
    expect("(", table)
    while (pos < tokens.size && !at(")") && !at(";")) {
      if (at(",")) { token(table); continue }
      val column = open(SqlColumnDefinitionNode(startOf()), table)
      var depth = 0
      while (pos < tokens.size && !at(";") && !(depth == 0 && (at(",") || at(")")))) { if (at("(")) depth++ else if (at(")")) depth--; token(column) }
      close(column)
    }
    expect(")", table)
    close(table)
  }

  /** `( value, ... )`; a missing value is an error element. */
  private fun row(parent: SqlNode) {
    val row = open(SqlRowNode(startOf()), parent)
    token(row)
    var expectValue = true
    while (pos < tokens.size && !at(";")) {
      if (at(",") || at(")")) {
        // Only an empty slot in a VALUES row becomes an error element. Other malformed SQL is read
        // without errors, while the host's parser marks it.
        if (expectValue) close(open(SqlErrorNode(startOf()), row))
        if (at(")")) break
        token(row)
        expectValue = true
      }
      else { expression(row); expectValue = false }
    }
    expect(")", row)
    close(row)
  }

  /** One value: a name, a literal, a parenthesized row or a sub-query, up to the next `,` or `)`. */
  private fun expression(parent: SqlNode) {
    val first = pos
    when {
      at("(") && pos + 1 < tokens.size && text.substring(tokens[pos + 1].first).startsWith("select", true) -> { token(parent); query(parent); expect(")", parent) }
      at("(") -> row(parent)
      isName() -> reference(parent, ObjectKind.COLUMN)
      else -> close(open(SqlExpressionNode(startOf()), parent).also { token(it) })
    }
    // Operators and further operands join the value into one expression.
    if (pos < tokens.size && !at(",") && !at(")") && !at(";") && !at("from")) {
      val whole = SqlExpressionNode(tokens[first].first).also { it.parent = parent }
      val taken = parent.kids.subList(parent.kids.indexOfFirst { it.textRange.startOffset >= whole.start }, parent.kids.size)
      whole.kids += taken; taken.forEach { (it as SqlNode).parent = whole }; taken.clear()
      parent.kids += whole
      while (pos < tokens.size && !at(",") && !at(")") && !at(";") && !at("from")) {
        when {
          at("(") -> row(whole)
          isName() -> reference(whole, ObjectKind.COLUMN)
          else -> token(whole)
        }
      }
      close(whole)
    }
  }

  private fun query(parent: SqlNode) {
    val query = open(SqlQueryNode(startOf()), parent)
    val select = open(SqlSelectNode(startOf()), query)
    token(select)
    while (pos < tokens.size && !at("from") && !at(";") && !at(")")) if (at(",")) token(select) else expression(select)
    close(select)
    var depth = 0
    while (pos < tokens.size && !at(";") && !(depth == 0 && at(")"))) { if (at("(")) depth++ else if (at(")")) depth--; token(query) }
    close(query)
  }
}

/** One token: spaces, a comment, a string, a quoted name, a name, a number, or any other character. */
private val TOKEN = Regex("""(?s)\s+|--[^\n]*|'(?:[^']|'')*'?|"(?:[^"]|"")*"?|`(?:[^`]|``)*`?|[A-Za-z_][\w$]*|\d+(?:\.\d+)?|.""")

/** A token of SQL: its callers read only the tokens' text and where they stand. */
private val SQL_TOKEN = com.intellij.psi.tree.IElementType("SQL_TOKEN", SqlLanguage)

/** Splits SQL text into the tokens [SqlFileImpl] reads; quoted names are identifiers. */
class SqlLexer : com.intellij.lexer.Lexer() {
  override var bufferSequence: CharSequence = ""
  private var tokens = emptyList<MatchResult>()
  private var index = 0
  private var end = 0
  private val token: MatchResult? get() = tokens.getOrNull(index)

  // initialState is ignored, and lexing always restarts from TOKEN at startOffset. A host lexer
  // resumes in the state it is given, for example inside a multi-line string.
  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    bufferSequence = buffer
    tokens = TOKEN.findAll(buffer.subSequence(0, endOffset), startOffset).toList()
    index = 0
    end = endOffset
  }

  override fun advance() {
    index++
  }

  override val tokenStart: Int get() = token?.range?.first ?: end
  override val tokenEnd: Int get() = token?.range?.last?.plus(1) ?: end
  // Every token gets this one type, while the host's SQL lexer gives keywords, names, literals,
  // whitespace and comments types of their own.
  override val tokenType: com.intellij.psi.tree.IElementType? get() = token?.let { SQL_TOKEN }
}

/** What the host parses SQL with: here its lexer (registered for the SQL language, so for every dialect). */
class SqlParserDefinition : com.intellij.lang.ParserDefinition {
  override fun createLexer(project: Project?): com.intellij.lexer.Lexer = SqlLexer()
}
