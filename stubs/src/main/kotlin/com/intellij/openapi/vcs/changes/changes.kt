// Stand-in for the host (IDE platform, VCS): called members only.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** A file path known to the VCS. */
data class FilePath(val path: String)

/** A change of one file: before and after paths (null when added or deleted). */
data class Change(val before: FilePath?, val after: FilePath?)

/** A named list of changes. */
data class LocalChangeList(val name: String, val changes: List<Change>)

open class ChangeListAdapter {
  open fun changeListsChanged() {}
}

/** The project's change lists; listeners hear each change of them. */
open class ChangeListManager {
  private val listeners = CopyOnWriteArrayList<ChangeListAdapter>()

  val changeLists: List<LocalChangeList> = listOf(LocalChangeList("Changes", emptyList()))
  val unversionedFilesPaths: List<FilePath> = emptyList()
  val deletedFiles: List<FilePath> = emptyList()
  val modifiedWithoutEditing: List<FilePath> = emptyList()
  val switchedFilesMap: Map<String, List<FilePath>> = emptyMap()
  val switchedRoots: Map<FilePath, String> = emptyMap()
  val lockedFolders: List<FilePath> = emptyList()
  val logicallyLockedFolders: Map<FilePath, String> = emptyMap()

  fun addChangeListListener(listener: ChangeListAdapter, disposable: Disposable) {
    listeners += listener
    Disposer.register(disposable, object : Disposable { override fun dispose() { listeners -= listener } })
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<ChangeListManagerImpl>("ChangeListManager")

    @JvmStatic
    fun getInstance(project: Project): ChangeListManager = ChangeListManagerImpl.getInstanceImpl(project)

    internal fun of(project: Project): ChangeListManagerImpl = synchronized(project) {
      project.getUserData(KEY) ?: ChangeListManagerImpl().also { project.putUserData(KEY, it) }
    }
  }
}

class ChangeListManagerImpl : ChangeListManager() {
  companion object {
    @JvmStatic
    fun getInstanceImpl(project: Project): ChangeListManagerImpl = ChangeListManager.of(project)
  }
}

/** Gives the diff of the changes that a preview shows. */
interface ChainBackedDiffPreviewProvider {
  fun createDiffRequestChain(): com.intellij.diff.chains.DiffRequestChain?
}

/** A diff file that shows the preview of a changes view. */
class PreviewDiffVirtualFile(val provider: Any) : com.intellij.diff.editor.DiffViewerVirtualFile("Preview")

/** Shows the diff of one change of a list at a time. */
open class ChangeViewDiffRequestProcessor(private val changes: List<Any?>, var currentChange: Any?,
                                          var activeViewer: com.intellij.diff.tools.util.side.DiffViewerBase?) {
  fun iterateAllChanges(): List<Any?> = changes
}
