// Stand-in for the host (IDE platform, VCS): called members only.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.FilePath
import com.intellij.openapi.vcs.changes.LocalChangeList
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/** A node of the changes tree; [userObject] is a change list, a change, a file path or a group name. */
open class ChangesBrowserNode<T>(userObject: T) : DefaultMutableTreeNode(userObject) {
  open fun getTextPresentation(): String = when (val o = userObject) {
    is LocalChangeList -> o.name
    is Change -> (o.after ?: o.before)?.path.orEmpty()
    is FilePath -> o.path
    else -> o.toString()
  }
}

/** The grouping keys (directory, module, ...) chosen for the changes tree. */
class ChangesGroupingSupport(project: Project, source: Any, showConflictsNode: Boolean) {
  private val support = PropertyChangeSupport(this)
  var grouping: Set<String> = emptySet()
    private set

  fun setGroupingKeysOrSkip(keys: Set<String>) {
    val old = grouping
    grouping = keys
    support.firePropertyChange("grouping", old, keys)
  }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = support.addPropertyChangeListener(listener)
}

object ChangesTree {
  @JvmField
  val DEFAULT_GROUPING_KEYS: Array<String> = arrayOf("directory")
}

/** Builds the changes tree: a node per change list with its changes, then the unversioned files. */
class TreeModelBuilder(project: Project, grouping: Set<String>) {
  private val root = ChangesBrowserNode<Any>("root")

  fun setChangeLists(lists: List<LocalChangeList>, skipSingleDefaultChangeList: Boolean, data: Any?): TreeModelBuilder = apply {
    for (list in lists) {
      root.add(ChangesBrowserNode(list).apply { list.changes.forEach { add(ChangesBrowserNode(it)) } })
    }
  }

  fun setUnversioned(paths: List<FilePath>): TreeModelBuilder = apply {
    if (paths.isNotEmpty()) root.add(ChangesBrowserNode<Any>("Unversioned Files").apply { paths.forEach { add(ChangesBrowserNode(it)) } })
  }

  fun setLocallyDeletedPaths(paths: List<FilePath>): TreeModelBuilder = this
  fun setModifiedWithoutEditing(paths: List<FilePath>): TreeModelBuilder = this
  fun setSwitchedFiles(files: Map<String, List<FilePath>>): TreeModelBuilder = this
  fun setSwitchedRoots(roots: Map<FilePath, String>): TreeModelBuilder = this
  fun setLockedFolders(paths: List<FilePath>): TreeModelBuilder = this
  fun setLogicallyLockedFiles(files: Map<FilePath, String>): TreeModelBuilder = this

  fun build(): DefaultTreeModel = DefaultTreeModel(root)
}

/** The content tabs of the Changes tool window. */
class ChangesViewContentManager private constructor() {
  class Content(val displayName: String)

  /** The stand-in adds no tabs, so none is found. */
  fun findContent(tabName: String): Content? = null

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<ChangesViewContentManager>("ChangesViewContentManager")

    @JvmStatic
    fun getInstance(project: Project): ChangesViewContentManager = synchronized(project) {
      project.getUserData(KEY) ?: ChangesViewContentManager().also { project.putUserData(KEY, it) }
    }
  }
}
