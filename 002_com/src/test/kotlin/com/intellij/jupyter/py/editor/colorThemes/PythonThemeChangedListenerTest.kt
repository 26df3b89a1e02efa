/*
 * Checks that a dark-theme change published on ThemeChangedListener.TOPIC makes the Python
 * listener execute code in the notebook's kernel session, twice for each plotting library the
 * notebook imports at top level. The local helper writes a notebook and opens an EditorImpl on its
 * notebook-file-system document. It then publishes the event with a fresh JupyterNotebookSession
 * and returns that session's execution count, so each call counts only its own executions.
 */
package com.intellij.jupyter.py.editor.colorThemes

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.KernelSpec
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFileSystem
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.JupyterThemeChangedEvent
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.ThemeChangedListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class PythonThemeChangedListenerTest {
  @Test
  fun `a theme change runs, in the kernel, the patch and its call for each plotting library the file imports`(@TempDir dir: Path) {
    val project = standin.host.Host.openProject(dir.toString())
    fun changeThemeIn(name: String, vararg cells: String): Int {
      // Only newlines are escaped when a cell source goes into the JSON, so sources passed here
      // must not contain quotes or backslashes.
      val file = NotebookVirtualFileSystem.getNotebookVirtualFileSystem().findFileByPath(Files.writeString(dir.resolve(name),
        """{"nbformat": 4, "nbformat_minor": 5, "metadata": {"kernelspec": {"name": "python3", "language": "python"}}, "cells": [""" +
        cells.joinToString { """{"cell_type": "code", "source": "${it.replace("\n", "\\n")}", "outputs": []}""" } + "]}").toString())!!
      val editor = EditorImpl(FileDocumentManager.getInstance().getDocument(file)!!, project, file)
      // A new session for each call keeps the execution counts of the two notebooks apart.
      val session = JupyterNotebookSession(KernelSpec("python3", "python"))
      ApplicationManager.getApplication().messageBus.syncPublisher(ThemeChangedListener.TOPIC)
        .themeChanged(JupyterThemeChangedEvent(editor, session, isDarcula = true))
      return session.executionCount
    }
    // Two libraries are imported, plotly with import-as and seaborn with from-import, which gives
    // 2 × 2 = 4 executions; import os adds none.
    assertEquals(4, changeThemeIn("a.ipynb", "import plotly.express as px", "from seaborn import histplot\nimport os"))
    // bokeh is imported only inside a function body and os is not a plotting library, so nothing
    // is executed.
    assertEquals(0, changeThemeIn("b.ipynb", "import os\ndef f():\n    import bokeh"))
  }
}
