package com.intellij.jupyter.py.jupyterConsole

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import org.jetbrains.plugins.notebooks.getJackson
import java.nio.file.Files

/**
 * A Python console bound to the kernel of [realNotebookVirtualFile]. What runs is kept as code cells
 * (with their output) of a console notebook, shown in [historyViewer]; input is typed in [consoleEditor].
 */
class JupyterConsoleView(override val project: Project, val realNotebookVirtualFile: BackedNotebookVirtualFile) : LanguageConsoleView {
  /** The console notebook: an .ipynb of its own, marked as a console's, beside the system's temporary files. */
  val consoleNotebookFile = run {
    val path = Files.createTempDirectory("jupyter-console").resolve(realNotebookVirtualFile.name)
    val kernelspec = realNotebookVirtualFile.notebook.json.path("metadata").path("kernelspec")
    val json = getJackson().createObjectNode().apply {
      putArray("cells")
      putObject("metadata").set<ObjectNode>("kernelspec", kernelspec.deepCopy())
      put("nbformat", 4)
      put("nbformat_minor", 5)
    }
    Files.writeString(path, json.toPrettyString())
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!.also { it.putUserData(JupyterConsoleUtil.JUPYTER_CONSOLE_KEY, true) }
  }

  override val historyViewer: Editor = EditorImpl(Document(""), project, consoleNotebookFile)
  override val consoleEditor: Editor = EditorImpl(Document(""), project)
  override val editorDocument: Document get() = consoleEditor.document
  val historyController: ConsoleHistoryController = ConsoleHistoryController.getController(this)
  val myJupyterConsoleActionHandler: JupyterConsoleActionHandler = JupyterConsoleActionHandler(this)

  /** Runs [code] in the notebook's kernel and adds it, with its output, as a cell of the console notebook. */
  fun executeCode(code: String) {
    val session = JupyterRuntimeService.getInstance(project).getSession(realNotebookVirtualFile.file) ?: return
    session.execute(code, { output -> addHistoryCell(code, output, session.executionCount) }, emptyList(), false)
  }

  /** Runs code taken from [editor] (a notebook editor's selection). */
  fun executeCode(code: String, editor: Editor) = executeCode(code)

  /** Adds [code] as a new last cell of the main notebook: in its editor when one is open, else in its .ipynb JSON. */
  fun addNewCell(code: String, mainEditor: Editor?) {
    if (mainEditor != null) {
      val document = mainEditor.document
      document.insertString(document.textLength, "\n\n#%%\n$code")
      return
    }
    val document = FileDocumentManager.getInstance().getDocument(realNotebookVirtualFile) ?: return
    val json = realNotebookVirtualFile.notebook.json
    json.withArray("cells").addObject().apply {
      put("cell_type", "code")
      putNull("execution_count")
      putObject("metadata")
      putArray("outputs")
      put("source", code)
    }
    document.setText(json.toPrettyString())
  }

  private fun addHistoryCell(code: String, output: String, executionCount: Int) {
    val document = FileDocumentManager.getInstance().getDocument(consoleNotebookFile) ?: return
    val notebook = BackedNotebookVirtualFile.takeIfBacked(consoleNotebookFile)!!.notebook
    notebook.json.withArray("cells").addObject().apply {
      put("cell_type", "code")
      put("execution_count", executionCount)
      putObject("metadata")
      put("source", code)
      putArray("outputs").addObject().apply {
        put("output_type", "stream")
        put("name", "stdout")
        put("text", output)
      }
    }
    document.setText(notebook.json.toPrettyString())
    historyViewer.document.setText(notebook.asSource())
  }

  /** Releases the console's editors and deletes its temporary notebook with its directory. */
  override fun dispose() {
    EditorFactory.getInstance().releaseEditor(historyViewer)
    EditorFactory.getInstance().releaseEditor(consoleEditor)
    val path = consoleNotebookFile.toNioPath()
    Files.deleteIfExists(path)
    Files.deleteIfExists(path.parent)
  }
}
