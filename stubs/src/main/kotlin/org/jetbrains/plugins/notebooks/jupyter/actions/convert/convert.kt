// Stand-in for the host (Jupyter plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.actions.convert

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.core.impl.actions.NotebookCellsContents
import standin.host.HostLog

/**
 * Converts a file of [sourceLanguage] to a new file of [targetLanguage] beside it, named as the
 * source with the target's extension (a number is added when that name is taken).
 */
abstract class ConvertAction : AnAction() {
  abstract val sourceLanguage: Language
  abstract val targetLanguage: Language

  abstract fun isSupported(e: AnActionEvent): Boolean
  abstract fun getFile(e: AnActionEvent): VirtualFile?
  abstract fun loadContents(virtualFile: VirtualFile): NotebookCellsContents?
  abstract fun writeContents(virtualFile: VirtualFile, content: NotebookCellsContents, project: Project?)

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isSupported(e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val file = getFile(e) ?: return
    val content = loadContents(file) ?: return
    val folder = file.parent ?: return
    val extension = FileTypeManager.getInstance().findFileTypeByLanguage(targetLanguage)?.defaultExtension ?: return
    val base = file.name.substringBeforeLast('.')
    val name = generateSequence(0) { it + 1 }.map { if (it == 0) "$base.$extension" else "$base$it.$extension" }.first { folder.findChild(it) == null }
    val target = LocalFileSystem.getInstance().createChildFile(this, folder, name)
    writeContents(target, content, e.project)
    HostLog.event("converted ${file.name} to ${target.name}")
  }
}
