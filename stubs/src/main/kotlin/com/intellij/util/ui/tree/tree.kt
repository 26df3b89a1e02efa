// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.ui.tree

import javax.swing.tree.TreeNode

object TreeUtil {
  class Traverser(private val root: TreeNode) {
    /** The root, then each subtree in order. */
    fun preOrderDfsTraversal(): List<TreeNode> = buildList {
      fun walk(node: TreeNode) {
        add(node)
        for (i in 0 until node.childCount) walk(node.getChildAt(i))
      }
      walk(root)
    }
  }

  @JvmStatic
  fun treeNodeTraverser(root: TreeNode): Traverser = Traverser(root)
}
