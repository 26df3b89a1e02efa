/*
 * Checks which debugger notification group the Python provider returns for a cell. The test finds
 * the single registered JupyterDebugNotificationGroupProvider of the Python kind. It asks it about
 * three files, each wrapped as a JupyterPsiCell: a Python notebook, a plain .py script and an R
 * notebook. The first two must get the very instance PyDebugProcess returns (checked by identity),
 * and the R notebook must get null.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.jetbrains.python.debugger.PyDebugProcess
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterDebugNotificationGroupProvider
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class JupyterPyDebugNotificationGroupProviderTest {
  /**
   * Writes a one-cell notebook whose kernelspec name, language and display name are all the given
   * language.
   */
  private fun notebook(folder: Path, name: String, language: String): Path = folder.resolve(name).also {
    Files.writeString(it, """{"cells": [{"cell_type": "code", "execution_count": null, "metadata": {}, "outputs": [], "source": ["x = 1"]}],
      "metadata": {"kernelspec": {"name": "$language", "language": "$language", "display_name": "$language"}}, "nbformat": 4, "nbformat_minor": 4}""")
  }

  @Test
  fun `Python notebooks and plain files get the Python debugger's group, notebooks of other languages none`(@TempDir folder: Path) {
    val project = Host.openProject(folder.toString())
    try {
      // single fails if no provider, or more than one, of this class is registered.
      val provider = JupyterDebugNotificationGroupProvider.EP_NAME.extensionList.single { it is JupyterPyDebugNotificationGroupProvider }
      val notebooks = VirtualFileManager.getInstance().getFileSystem("notebook")!!
      // Wraps the file's PSI as a cell, whether the file is a notebook or a plain script.
      fun cellOf(file: com.intellij.openapi.vfs.VirtualFile) = JupyterPsiCell(PsiManager.getInstance(project).findFile(file)!!)

      val python = notebooks.findFileByPath(notebook(folder, "a.ipynb", "python").toString())!!
      assertSame(PyDebugProcess.getNotificationGroup(), provider.getNotificationGroup(cellOf(python)))

      // The script comes from the local file system, not the notebook one, so it is a plain Python
      // file.
      val script = LocalFileSystem.getInstance().findFileByPath(folder.resolve("s.py").also { Files.writeString(it, "x = 1") }.toString())!!
      assertSame(PyDebugProcess.getNotificationGroup(), provider.getNotificationGroup(cellOf(script)))

      val r = notebooks.findFileByPath(notebook(folder, "b.ipynb", "R").toString())!!
      assertNull(provider.getNotificationGroup(cellOf(r)))
    }
    finally {
      Host.closeProject(project)
    }
  }
}
