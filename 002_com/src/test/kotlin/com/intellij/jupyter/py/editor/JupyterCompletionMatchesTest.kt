/*
 * Tests how a kernel's complete_reply is turned into completion names by getCompletionMatches,
 * then runs code completion at a caret in a notebook with a live local kernel. A string-literal
 * element or a plain code element decides whether file-name matches or code matches are kept. The
 * qualifier text before the caret also takes part.
 */
package com.intellij.jupyter.py.editor

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyLiteralExpression
import org.jetbrains.plugins.notebooks.getJackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class JupyterCompletionMatchesTest {
  /**
   * Bare stub elements in one project. The literal stands for a caret inside a Python string, and
   * code stands for any other position.
   */
  private val project = Project("p", null)
  private val code = object : PsiElement { override val project = this@JupyterCompletionMatchesTest.project }
  private val literal = object : PyLiteralExpression { override val project = this@JupyterCompletionMatchesTest.project }

  /**
   * Wraps the JSON as the content of a complete_reply message.
   */
  private fun reply(json: String) = JupyterMessage("complete_reply", getJackson().readTree(json) as ObjectNode)

  @Test
  fun `kernel matches lose the qualifier, magics and duplicates, and in a string only file names stay`() {
    val matches = reply("""{"matches": ["os.path", "os.path", "%matplotlib", "os.sep"]}""")
    // Worked example: the qualifier "os." is cut off, the second "os.path" is dropped as a
    // duplicate, and "%matplotlib" is dropped as a magic, leaving "path" and "sep".
    assertEquals(listOf("path", "sep"), getCompletionMatches(matches, "os", code))

    val paths = reply("""{"matches": ["data/a.csv\"", "data/b.csv'", "data/"]}""")
    // Inside a string, the trailing quote and the directory part are dropped, and a bare directory
    // "data/" loses its slash.
    assertEquals(listOf("a.csv", "b.csv", "data"), getCompletionMatches(paths, null, literal))
    // Outside a string, a file-name match gives no names, which is an empty list and not null.
    assertEquals(emptyList<String>(), getCompletionMatches(reply("""{"matches": ["data/a.csv"]}"""), null, code))
    // A reply without "matches" gives null.
    assertNull(getCompletionMatches(reply("""{"status": "ok"}"""), null, code))
  }

  @Test
  fun `completion at the caret of a notebook's code cell offers the names the kernel completes`(@TempDir dir: Path) {
    val path = Files.writeString(dir.resolve("c.ipynb"), """{"nbformat": 4, "nbformat_minor": 5, "metadata": {"kernelspec": {"name": "python3", "language": "python"}},
      "cells": [{"cell_type": "code", "source": "import os\nos.pa", "outputs": []}]}""")
    val project = standin.host.Host.openProject(dir.toString())
    com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterLocalKernel.start(python = "/usr/bin/python3").use { kernel ->
      val file = com.intellij.openapi.vfs.VirtualFileManager.getInstance().getFileSystem("notebook")!!.findFileByPath(path.toString())!!
      val editor = (com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).openFile(file, true).single()
        as com.intellij.openapi.fileEditor.TextEditor).editor
      org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterMessageResultWaiter.registerKernel(file, kernel.session)
      // The caret sits right after "os.pa", so the kernel is asked to complete that prefix.
      editor.caretModel.moveToOffset(editor.document.text.indexOf("os.pa") + "os.pa".length)
      val names = com.intellij.codeInsight.completion.CodeCompletionHandlerBase()
        .invokeCompletion(project, editor).map { it.lookupString }
      assertTrue(names.containsAll(listOf("path", "pathsep")), "$names")
    }
    standin.host.Host.closeProject(project)
  }
}
