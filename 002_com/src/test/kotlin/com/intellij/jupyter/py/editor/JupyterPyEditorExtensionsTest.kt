/*
 * Checks the Python-specific editor extensions for notebooks. Syntax highlighting is tested by
 * language, and the Jupyter action promoter is switched off for console files. Further tests cover
 * the tags of the Jupyter colour-settings demo text, an inspection and its cell-splitting fix, and
 * the highlight restart when an editor is created. The last test checks that Enter's indent is
 * computed from the current cell only. Each test builds its own notebook JSON in the temporary
 * folder and asks the registered extension directly.
 */
package com.intellij.jupyter.py.editor

import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.python.console.PydevConsoleRunnerUtil
import com.jetbrains.python.highlighting.PyHighlighter
import org.jetbrains.plugins.notebooks.core.api.editor.JupyterSyntaxHighlighterProvider
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterEditorActionPromoterExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class JupyterPyEditorExtensionsTest {
  @Test
  fun `Python notebooks get the console highlighter, other kernels none`(@TempDir dir: Path) {
    // Writes an empty notebook whose language is given only through language_info, with no
    // kernelspec.
    fun notebook(name: String, language: String) = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(name),
      """{"nbformat": 4, "nbformat_minor": 5, "cells": [], "metadata": {"language_info": {"name": "$language", "mimetype": "text/x-$language"}}}"""))!!
    val provider = JupyterSyntaxHighlighterProvider.EP_NAME.extensionList.single()
    // The cast fails unless the highlighter is a PyHighlighter, and isConsole must also be set.
    val highlighter = provider.getSyntaxHighlighter(null, notebook("a.ipynb", "python")) as PyHighlighter
    assertTrue(highlighter.isConsole)
    assertNull(provider.getSyntaxHighlighter(null, notebook("b.ipynb", "r")))
  }

  @Test
  fun `Jupyter actions are not promoted inside a Python console`(@TempDir dir: Path) {
    val promoter = com.intellij.openapi.extensions.ExtensionPointName.create<JupyterEditorActionPromoterExtension>(
      "org.jetbrains.plugins.notebooks.jupyterEditorActionPromoterExtension").extensionList.single()
    val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("a.ipynb"), "{}"))!!
    assertTrue(promoter.shouldPromoteJupyterActionsInFile(file))
    // Marking the file with the console key is enough to stop promotion for the same file.
    file.putUserData(PydevConsoleRunnerUtil.CONSOLE_KEY, true)
    assertFalse(promoter.shouldPromoteJupyterActionsInFile(file))
  }

  @Test
  fun `the colour page demo tags are known and wrap whole tokens`() {
    val page = standin.host.PluginRegistry.extensionsOf("com.intellij.colorSettingsPage")
      .map { standin.host.PluginRegistry.instantiate(it, null) as com.intellij.openapi.options.colors.ColorSettingsPage }
      .single { it.getDisplayName() == "Jupyter" }
    // The lazy ".*?" pairs each opening tag with its nearest closing tag, and group 3 captures the
    // closing name so the loop can compare it.
    val tagged = Regex("<(\\w+)>(.*?)</(\\w+)>").findAll(page.getDemoText()).toList()
    // Exactly four tagged spans are expected in the demo text.
    assertEquals(4, tagged.size)
    for (m in tagged) {
      // An opening tag whose closing tag has a different name means the tag does not wrap a whole
      // token.
      assertEquals(m.groupValues[1], m.groupValues[3])
      assertTrue(m.groupValues[1] in page.getAdditionalHighlightingTagToDescriptorMap()!!)
    }
    assertEquals("'Hello World!'", tagged.single { it.groupValues[1] == "py_byte_string" }.groupValues[2])
  }

  @Test
  fun `a statement without effect before the end of its cell is flagged, and its fix splits the cell after it, markdown is no code`(@TempDir dir: Path) {
    val project = standin.host.Host.openProject(dir.toString())
    val path = Files.writeString(dir.resolve("s.ipynb"), """{"nbformat": 4, "nbformat_minor": 5, "metadata": {"kernelspec": {"name": "python3", "language": "python"}},
      "cells": [{"cell_type": "code", "source": "x = 1\nx + 1\nprint(x)\nx * 2", "outputs": []},
      {"cell_type": "code", "source": "vals = (1,\n 2", "outputs": []},
      {"cell_type": "markdown", "source": "n\nn + 1"}, {"cell_type": "code", "source": "x\nprint(x)", "outputs": []}]}""")
    val notebook = org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFileSystem.getNotebookVirtualFileSystem().findFileByPath(path.toString())!!
    val code = com.intellij.psi.PsiManager.getInstance(project).findViewProvider(notebook)!!.getPsi(com.intellij.jupyter.py.psi.JupyterPyDialect)!!
    // A bracket left open in a cell does not reach into the cells after it.
    val problems = com.intellij.codeInspection.InspectionEngine.inspect(code)
    // "x + 1" is flagged because a line follows it in its cell. "x * 2" ends its cell and is not
    // flagged. Neither is the markdown "n + 1". In the last cell, "x" before print(x) is flagged.
    assertEquals(listOf("x + 1", "x"), problems.map { it.psiElement!!.text })
    val problem = problems.first()
    // The fix of the first problem, "x + 1", is applied.
    problem.fixes!!.single().applyFix(project, problem)
    val document = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(notebook)!!
    // The first cell is split after "x + 1", so "print(x)" and "x * 2" start a new "#%%" cell, and
    // the markdown cell keeps its "#%% md" marker.
    assertEquals("#%%\nx = 1\nx + 1\n#%%\nprint(x)\nx * 2\n#%%\nvals = (1,\n 2\n#%% md\nn\nn + 1\n#%%\nx\nprint(x)", document.text.trimEnd())
  }

  @Test
  fun `opening a Python notebook's editor highlights it again, other notebooks are left alone`(@TempDir dir: Path) {
    val project = standin.host.Host.openProject(dir.toString())
    // Exactly one editor-created callback of this class must be registered.
    val refresher = org.jetbrains.plugins.notebooks.editor.NotebookEditorCreatedCallback.EP_NAME.extensionList.filterIsInstance<NotebookHighlightsRefresher>().single()
    fun open(name: String, language: String): com.intellij.openapi.vfs.VirtualFile {
      val path = Files.writeString(dir.resolve(name), """{"nbformat": 4, "nbformat_minor": 5, "cells": [],
        "metadata": {"kernelspec": {"name": "k", "language": "$language"}}}""")
      val notebook = org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFileSystem.getNotebookVirtualFileSystem().findFileByPath(path.toString())!!
      refresher.editorCreated(com.intellij.openapi.editor.impl.EditorImpl(com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(notebook)!!, project))
      return notebook
    }
    open("r.ipynb", "R")
    val python = open("p.ipynb", "python")
    // The list fills in as the analyzer is restarted for a file.
    val restarted = com.intellij.codeInsight.daemon.DaemonCodeAnalyzer.getInstance(project).restarted
    val deadline = System.currentTimeMillis() + 5000
    // Waits up to 5 seconds for a first restart.
    while (restarted.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    // The extra 100 ms leaves time for a late restart of the R notebook to show up before the list
    // is checked.
    Thread.sleep(100)
    // Only the Python notebook was restarted, even though the R notebook was opened first.
    assertEquals(listOf(python), restarted.map { it.virtualFile })
  }

  @Test
  fun `Enter in a notebook indents from the current cell's code alone`(@TempDir dir: Path) {
    val project = standin.host.Host.openProject(dir.toString())
    val provider = standin.host.PluginRegistry.extensionsOf("com.intellij.lineIndentProvider")
      .map { standin.host.PluginRegistry.instantiate(it, null) as com.intellij.psi.codeStyle.lineIndent.LineIndentProvider }.single()
    assertTrue(provider.isSuitableFor(com.jetbrains.python.PythonLanguage))
    // Builds an editor over the text, backed by a file of the given name that holds the same text.
    // It asks for the indent at the end of the text, as if Enter had just been pressed there.
    fun indent(name: String, text: String) = provider.getLineIndent(project,
      com.intellij.openapi.editor.impl.EditorImpl(com.intellij.openapi.editor.Document(text), project,
        LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(name), text))), com.jetbrains.python.PythonLanguage, text.length)
    // The last cell opens an "if" block, so the next line is indented by four spaces.
    assertEquals("    ", indent("a.ipynb", "#%%\nx = 1\n#%%\nif y:\n"))
    // The indented "z = 1" belongs to the previous cell, so the new empty cell gets no indent.
    assertEquals("", indent("b.ipynb", "#%%\n    z = 1\n#%%\n"))
    // A plain .py file keeps ordinary indenting from the line before, with no cell boundary in
    // play.
    assertEquals("    ", indent("c.py", "def f():\n    z = 1\n"))
  }
}
