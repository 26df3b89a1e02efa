/*
 * Builds SqlExtractableCodeInfo for the one expression in a select list. It checks that each
 * distinct resolved reference target becomes one IN parameter named after the column, in order of
 * first occurrence, with the text of that first reference as its original expression. It also
 * checks that the virtual expression is a separate copy with the same text. In that copy, each
 * reference carries PARAM_OCCURRENCE data that points to its parameter, and none carries REF_INFO.
 */
package com.intellij.sql.refactoring.extractFunction

import com.intellij.database.model.DasArgument
import com.intellij.openapi.project.Project
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlQueryExpression
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.impl.SqlFileImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class SqlExtractableCodeInfoTest {
  @Test
  fun `resolved references of the selection become one parameter per target`() {
    val sql = "create table t (a int, b text); select t.a + b * 2 + a + c from t"
    val file = SqlFileImpl(Project("sql", null), sql)
    val query = file.children.filterIsInstance<SqlQueryExpression>().single()
    // The select clause holds exactly one expression, the whole sum.
    val selected = query.selectClause!!.children.filterIsInstance<SqlExpression>().single()

    val info = SqlExtractableCodeInfo(selected, query)

    // t.a and a name the same column: one parameter; c names nothing and stays as it is.
    assertEquals(listOf("a", "b"), info.parameterInfos.map { it.name })
    assertEquals(listOf("t.a", "b"), info.parameterInfos.map { it.originalExpression.text })
    assertEquals(listOf(DasArgument.Direction.IN, DasArgument.Direction.IN), info.parameterInfos.map { it.direction })

    val copy = info.virtualExpression
    assertNotSame(selected, copy)
    assertEquals(selected.text, copy.text)
    // Keyed by reference text, so t.a and a get separate entries even though they share a target.
    val occurrences = mutableMapOf<String, SqlExtractableParameterInfo?>()
    copy.processReferences {
      occurrences[it.text] = it.getCopyableUserData(PARAM_OCCURRENCE)
      assertNull(it.getCopyableUserData(REF_INFO))
    }
    // Both references to column a point to the same parameter object.
    assertSame(occurrences["t.a"], occurrences["a"])
    assertSame(info.parameterInfos.last(), occurrences["b"])
    // c resolves to nothing, so it gets no parameter data.
    assertNull(occurrences["c"])
  }
}
