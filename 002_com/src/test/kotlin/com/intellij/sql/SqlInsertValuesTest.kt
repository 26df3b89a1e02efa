/*
 * Tests how SQL INSERT statements link target columns to values. The highlight-usages handler,
 * with the caret on a value, highlights its column, and with the caret on a column, highlights its
 * value in every row; this works for VALUES rows and for INSERT ... SELECT lists. The
 * parameter-name hints provider shows column names before the values in a row when its option is
 * on. Each test parses its SQL straight into an SqlFileImpl. The hint option is switched back off
 * in finally, so later tests start with hints off.
 */
package com.intellij.sql

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactory
import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayInfo
import com.intellij.codeInsight.hints.InlayParameterHintsProvider
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.sql.psi.SqlParenthesizedExpression
import com.intellij.sql.psi.impl.SqlFileImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SqlInsertValuesTest {
  /**
   * By default JUnit creates a new instance for each test, so each test gets its own Project.
   */
  private val project = Project("sql", null)

  /** The texts highlighted with the caret just before the first occurrence of [at] in [sql]. */
  private fun highlighted(sql: String, at: String): List<String>? {
    val file = SqlFileImpl(project, sql)
    // The caret goes to the start of the first match of at, so at must pick out the intended
    // token.
    val editor = Editor(Document(sql), project).apply { caretModel.moveToOffset(sql.indexOf(at)) }
    // single picks the SQL factory from all the registered highlight-usages factories.
    val factory = ExtensionPointName<HighlightUsagesHandlerFactory>("com.intellij.highlightUsagesHandlerFactory").extensionList
      .single { it is SqlHighlightUsagesFactory }
    // A null handler means the caret is on neither a column nor a value; the helper reports this
    // as null, which is different from an empty list.
    val handler = factory.createHighlightUsagesHandler(editor, file) ?: return null
    // Each highlighted range is turned back into its source text.
    return handler.highlightUsages().map { sql.substring(it.startOffset, it.endOffset) }
  }

  @Test
  fun `insert columns and values highlight each other`() {
    val sql = "insert into t (a, b, c) values (1, 'x', 3), (4, , 6); insert into u (p, q) select x1, x2 + 1 from v"
    // 'x' is the second value of its row, so it maps to the second column, b.
    assertEquals(listOf("b"), highlighted(sql, "'x'"))
    // A missing value still takes its place in the row.
    assertEquals(listOf("'x'", ""), highlighted(sql, "b,"))
    // c is the third column, so 3 and 6 are highlighted.
    assertEquals(listOf("3", "6"), highlighted(sql, "c)"))
    // x1 is the first item in the select list, so it maps to p, the first column.
    assertEquals(listOf("p"), highlighted(sql, "x1"))
    // The whole expression x2 + 1 is highlighted, not just x2.
    assertEquals(listOf("x2 + 1"), highlighted(sql, "q)"))
    // Values past the last column and the table name highlight nothing.
    assertEquals(emptyList<String>(), highlighted("insert into t (a) values (1, 2)", "2)"))
    // The table name gets no handler, so the result is null rather than an empty list.
    assertNull(highlighted(sql, "t ("))
  }

  @Test
  fun `without a column list the values match the columns the file creates for the table`() {
    val sql = "create table t (a int, \"b\" text); insert into t values (1, 'x')"
    // With no column list, the highlight is the full column definition from create table,
    // including quotes and type.
    assertEquals(listOf("\"b\" text"), highlighted(sql, "'x'"))
    val file = SqlFileImpl(project, sql)
    // Walks up the parents from the token at "(1" to the enclosing parenthesized row.
    val row = generateSequence<PsiElement>(file.findElementAt(sql.indexOf("(1"))) { it.parent }.first { it is SqlParenthesizedExpression }
    val provider = LanguageExtension<InlayParameterHintsProvider>("com.intellij.codeInsight.parameterNameHints").forLanguage(file.language)
    // The hint info for the row carries the option that turns these hints on.
    val option = (provider.getHintInfo(row) as HintInfo.OptionInfo).option
    option.set(true)
    try {
      // Worked offsets: "(1" + 1 is where 1 starts, so a goes before 1 and b goes before 'x'; the
      // quotes around b are dropped from the hint name.
      assertEquals(listOf(InlayInfo("a", sql.indexOf("(1") + 1), InlayInfo("b", sql.indexOf("'x'"))), provider.getParameterHints(row))
    }
    finally {
      option.set(false)
    }
  }

  @Test
  fun `values rows get column-name inlays when the option is on`() {
    val sql = "insert into t (a, \"b\") values (1, 2), (3, 4, 5)"
    val file = SqlFileImpl(project, sql)
    val provider = LanguageExtension<InlayParameterHintsProvider>("com.intellij.codeInsight.parameterNameHints").forLanguage(file.language)
    // Takes every parenthesized sibling of the first row, so rows holds both (1, 2) and (3, 4, 5).
    val rows = generateSequence<PsiElement>(file.findElementAt(sql.indexOf("(1"))) { it.parent }.first { it is SqlParenthesizedExpression }
      .let { it.parent!!.children.filterIsInstance<SqlParenthesizedExpression>() }
    // With the option off, the row gets no hints.
    assertTrue(provider.getParameterHints(rows[0]).isEmpty())
    val option = (provider.getHintInfo(rows[0]) as HintInfo.OptionInfo).option
    option.set(true)
    try {
      // The first "1" and the first "2" in the text are the values of the first row, so the hints
      // land on them.
      assertEquals(listOf(InlayInfo("a", sql.indexOf("1")), InlayInfo("b", sql.indexOf("2"))), provider.getParameterHints(rows[0]))
      // A row with more values than columns matches no column list.
      assertTrue(provider.getParameterHints(rows[1]).isEmpty())
      // There is no hint info either, so this row offers no option to switch.
      assertNull(provider.getHintInfo(rows[1]))
    }
    finally {
      option.set(false)
    }
  }
}
