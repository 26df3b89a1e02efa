package com.intellij.jupyter.py.editor.colorThemes

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.KernelSpec
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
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
    fun changeThemeIn(name: String, text: String): Int {
      val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(name), text))!!
      val editor = EditorImpl(FileDocumentManager.getInstance().getDocument(file)!!, project, file)
      val session = JupyterNotebookSession(KernelSpec("python3", "python"))
      ApplicationManager.getApplication().messageBus.syncPublisher(ThemeChangedListener.TOPIC)
        .themeChanged(JupyterThemeChangedEvent(editor, session, isDarcula = true))
      return session.executionCount
    }
    assertEquals(4, changeThemeIn("a.py", "import plotly.express as px\nfrom seaborn import histplot\nimport os\n"))
    assertEquals(0, changeThemeIn("b.py", "import os\ndef f():\n    import bokeh\n"))
  }
}
