package com.intellij.jupyter.py.editor

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyLiteralExpression
import org.jetbrains.plugins.notebooks.getJackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class JupyterCompletionMatchesTest {
  private val project = Project("p", null)
  private val code = object : PsiElement { override val project = this@JupyterCompletionMatchesTest.project }
  private val literal = object : PyLiteralExpression { override val project = this@JupyterCompletionMatchesTest.project }

  private fun reply(json: String) = JupyterMessage("complete_reply", getJackson().readTree(json) as ObjectNode)

  @Test
  fun `kernel matches lose the qualifier, magics and duplicates, and in a string only file names stay`() {
    val matches = reply("""{"matches": ["os.path", "os.path", "%matplotlib", "os.sep"]}""")
    assertEquals(listOf("path", "sep"), getCompletionMatches(matches, "os", code))

    val paths = reply("""{"matches": ["data/a.csv\"", "data/b.csv'", "data/"]}""")
    assertEquals(listOf("a.csv", "b.csv", "data"), getCompletionMatches(paths, null, literal))
    assertEquals(emptyList<String>(), getCompletionMatches(reply("""{"matches": ["data/a.csv"]}"""), null, code))
    assertNull(getCompletionMatches(reply("""{"status": "ok"}"""), null, code))
  }
}
