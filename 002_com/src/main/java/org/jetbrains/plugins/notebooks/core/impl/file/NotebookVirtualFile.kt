package org.jetbrains.plugins.notebooks.core.impl.file

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.util.LocalTimeCounter
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterChangeListener
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase
import java.util.concurrent.atomic.AtomicInteger

/**
 * A notebook of the "notebook" file system, backed by its origin `.ipynb` file. Its text is the
 * notebook's source form (each cell under its marker line); [flush] writes the notebook back to the
 * origin file as JSON. Its id is its own: negative, so it never equals an origin file's id.
 */
class NotebookVirtualFile(val originFile: VirtualFile, val notebook: JupyterNotebookBase) : VirtualFile(originFile.toNioPath()), VirtualFileWithId {
  override val id: Int = nextId.decrementAndGet()

  @Volatile
  private var stamp: Long = LocalTimeCounter.currentTime()

  init {
    notebook.listeners.changeListeners.addListener(JupyterChangeListener { stamp = LocalTimeCounter.currentTime() })
  }

  override val url: String get() = "notebook://" + originFile.path
  override val name: String get() = originFile.name
  override val path: String get() = originFile.path
  override val isDirectory: Boolean get() = false
  override val isValid: Boolean get() = originFile.isValid
  override val parent: VirtualFile? get() = originFile.parent
  override val fileSystem: VirtualFileSystem get() = VirtualFileManager.getInstance().getFileSystem("notebook") ?: super.fileSystem
  override val isInLocalFileSystem: Boolean get() = originFile.isInLocalFileSystem
  override val modificationStamp: Long get() = stamp
  override val length: Long get() = contentsToByteArray().size.toLong()

  override fun contentsToByteArray(): ByteArray = notebook.asSource().toByteArray(Charsets.UTF_8)

  /** New text replaces the cells and is written to the origin file. */
  override fun setBinaryContent(content: ByteArray) {
    notebook.updateFromSource(String(content, Charsets.UTF_8))
    flush()
  }

  /**
   * Takes the cells from the open document when its text differs, then writes the notebook to the
   * origin file as `.ipynb` JSON.
   */
  fun flush() {
    FileDocumentManager.getInstance().getCachedDocument(this)?.text
      ?.takeIf { it != notebook.asSource() }
      ?.let { notebook.updateFromSource(it) }
    originFile.setBinaryContent(notebook.toJsonText().toByteArray(Charsets.UTF_8))
    stamp = LocalTimeCounter.currentTime()
  }

  private companion object {
    val nextId = AtomicInteger()
  }
}
