// Stand-in for the host (IDE platform, tree views): called members only.
package com.intellij.ide.util.treeView

import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes

abstract class PresentableNodeDescriptor {
  class ColoredFragment(val text: String, val attributes: SimpleTextAttributes)
}

/** A node of a tree view: a value, its presentation and its children. */
abstract class AbstractTreeNode<T : Any>(val project: Project, val value: T) {
  abstract fun getChildren(): Collection<AbstractTreeNode<*>>
  protected abstract fun update(presentation: PresentationData)
  open fun isAlwaysLeaf(): Boolean = false

  /** The presentation as the tree shows it now. */
  val presentation: PresentationData get() = PresentationData().also { update(it) }
}
