package com.intellij.platform.vcs.backend.split

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.FilePath
import com.intellij.openapi.vcs.changes.LocalChangeList
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode

/** How a node of the Local Changes tree looks on the frontend; helper nodes only group others. */
internal data class NodePresentation(val text: String, val icon: String?, val isHelperNode: Boolean, val backgroundColor: Int?)

/** A node of the tree sent to the frontend; its id is kept across rebuilds where the node stays. */
internal class Node(var nodeId: Int, val presentation: NodePresentation) {
  val children: MutableList<Node> = mutableListOf()

  override fun toString(): String = "Node($nodeId, ${presentation.text})"
}

internal class NodeModelRenderer(val project: Project) {
  fun text(node: ChangesBrowserNode<*>): String = node.getTextPresentation()

  fun icon(node: ChangesBrowserNode<*>): String? = when (node.userObject) {
    is LocalChangeList -> "changeList"
    is Change -> "change"
    is FilePath -> "unversioned"
    else -> null
  }
}

internal fun toPresentationModel(node: ChangesBrowserNode<*>, renderer: NodeModelRenderer): NodePresentation =
  NodePresentation(renderer.text(node), renderer.icon(node), node.userObject !is Change && node.userObject !is FilePath, null)

/** Gives the new nodes that stand where old ones stood (same path of texts from a root) the old ids. */
internal fun tryReuseOldIds(oldRoots: List<Node>, newRoots: List<Node>) {
  val used = HashSet<Int>()
  fun match(old: List<Node>, new: List<Node>) {
    val oldByPresentation = old.groupBy { it.presentation.text to it.presentation.isHelperNode }
    for (node in new) {
      val previous = oldByPresentation[node.presentation.text to node.presentation.isHelperNode]
                       ?.firstOrNull { it.nodeId !in used } ?: continue
      used += previous.nodeId
      node.nodeId = previous.nodeId
      match(previous.children, node.children)
    }
  }
  match(oldRoots, newRoots)
}

/** Gives leaves that moved elsewhere in the tree the id of the old leaf with the same text, if no node has it yet. */
internal fun tryReuseOldLeafNodes(oldRoots: List<Node>, newRoots: List<Node>) {
  fun leaves(roots: List<Node>): List<Node> = roots.flatMap { if (it.children.isEmpty()) listOf(it) else leaves(it.children) }
  fun all(roots: List<Node>): List<Node> = roots.flatMap { listOf(it) + all(it.children) }
  val taken = all(newRoots).mapTo(HashSet()) { it.nodeId }
  val oldIds = all(oldRoots).mapTo(HashSet()) { it.nodeId }
  val oldLeaves = leaves(oldRoots).filter { it.nodeId !in taken }.groupBy { it.presentation.text }.mapValues { it.value.toMutableList() }
  for (leaf in leaves(newRoots)) {
    if (leaf.presentation.isHelperNode || leaf.nodeId in oldIds) continue
    val candidates = oldLeaves[leaf.presentation.text] ?: continue
    val previous = candidates.removeFirstOrNull() ?: continue
    if (previous.nodeId in taken) continue
    taken -= leaf.nodeId
    leaf.nodeId = previous.nodeId
    taken += previous.nodeId
  }
}
