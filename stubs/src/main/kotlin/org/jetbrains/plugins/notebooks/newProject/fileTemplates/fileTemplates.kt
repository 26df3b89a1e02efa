// Stand-in for the host (notebooks plug-in, the scientific project templates): called members only.
package org.jetbrains.plugins.notebooks.newProject.fileTemplates

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

/** The files a new scientific project starts with, written from the templates shipped beside this class. */
enum class SciFileTemplates(private val template: String, private val fileName: String) {
  PYCHARM_NOTEBOOK_TEMPLATE("notebook.ipynb.ft", "notebook.ipynb"),
  SCI_PYTHON_FILE_TEMPLATE("main.py.ft", "main.py");

  /** Writes the file into [baseDir] unless one of that name is there. */
  fun createFileByTemplate(baseDir: VirtualFile, module: Module): VirtualFile? {
    if (baseDir.findChild(fileName) != null) return null
    val text = SciFileTemplates::class.java.getResourceAsStream(template)!!.use { it.readBytes() }
    return runWriteAction { baseDir.createChildData(this, fileName).also { it.setBinaryContent(text) } }
  }
}
