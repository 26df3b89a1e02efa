/*
 * Mirrors the project's local changes tree into a remote model for one client session. Change-list
 * events feed a merging queue that, after a 300 ms delay, rebuilds the tree and refreshes the
 * title, while grouping changes rebuild at once. Each rebuild walks a freshly built Swing tree and
 * gives every node an integer id. It then tries to keep ids from the previous tree, sends only
 * added and removed ids to the model, and resets the roots list. The id-to-node map built there
 * serves the model's show-diff requests, and a companion object turns index arguments into the
 * strings used as keys and messages.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vcs.VcsBundle
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListAdapter
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.openapi.vcs.changes.ui.ChangesGroupingSupport
import com.intellij.openapi.vcs.changes.ui.ChangesTree
import com.intellij.openapi.vcs.changes.ui.ChangesViewContentManager
import com.intellij.openapi.vcs.changes.ui.TreeModelBuilder
import com.intellij.util.ui.tree.TreeUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.RdLocalChangesItem
import com.jetbrains.rd.util.lifetime.Lifetime

import javax.swing.tree.DefaultMutableTreeNode

internal class BackendLocalChangesWindowHandler(
  private val session: ClientProjectSession,
  lifetime: Lifetime,
  val model: LocalChangesWindowModel,
) {
  /**
   * Tied to the session lifetime, so the queue and the change-list listener registered with it go
   * away when that lifetime ends.
   */
  private val disposable = lifetime.createNestedDisposable()

  /**
   * Updates wait 300 ms, and updates with equal identity merge, so a burst of change-list events
   * yields one rebuild. The queue is active from creation and watches no component.
   */
  private val queue: MergingUpdateQueue = MergingUpdateQueue(
    decryptString(-1147124640 - -9144, -1147124640 - -12610, 93137512929729L.toInt()), 300, true, null, disposable)

  val groupingSupport: ChangesGroupingSupport = ChangesGroupingSupport(session.project, this, false)

  /**
   * Grows across rebuilds and is never reset, so ids handed out by one rebuild differ from those
   * of earlier rebuilds until reuse is applied.
   */
  private var lastNodeId: Int = 0
  /**
   * Holds only non-helper nodes of the latest tree; each rebuild replaces it whole rather than
   * editing it.
   */
  private var idToDataMap: Map<Int, ChangesBrowserNode<*>> = mapOf()
  /**
   * Kept so the next rebuild can compare against the previous tree.
   */
  private var roots: List<Node> = listOf()

  /**
   * Returns null for helper nodes and for ids of an older tree that were not carried over.
   */
  fun getNodeById(id: Int): ChangesBrowserNode<*>? {
    return idToDataMap[id]
  }

  init {
    fun ChangesBrowserNode<*>?.getUserChange(): Change? {
      return this?.userObject as? Change
    }

    // Unknown ids and nodes whose user object is not a Change are ignored silently; otherwise a
    // diff opens for that single change.
    model.showDiff.set { nodeId ->
      val node = getNodeById(nodeId)?.getUserChange() ?: return@set

      ShowDiffAction.showDiffForChange(session.project, listOf(node))
    }
    // Done before the listener below is added, so setting the initial keys does not rebuild; the
    // explicit calls at the end of init do the first build.
    groupingSupport.setGroupingKeysOrSkip(ChangesTree.DEFAULT_GROUPING_KEYS.toSet())
    groupingSupport.addPropertyChangeListener { rebuildTree() }

    // Registered with the nested disposable, so it is removed with the lifetime; each change-list
    // event only queues work.
    ChangeListManager.getInstance(session.project).addChangeListListener(object : ChangeListAdapter() {
      override fun changeListsChanged() = scheduleUpdate()
    }, disposable)

    rebuildTree()
    updateTitle()
  }

  /**
   * Both steps run in one queued update, so the title and tree refresh together.
   */
  private fun scheduleUpdate() = queue.queue(Update.create(
    decryptString(-1543480320 - 21846, 1543480320 + 20220, 124766048483189L.toInt())) {
    rebuildTree()
    updateTitle()
  })

  /**
   * Uses the display name of the matching tool window content when it exists, else a message from
   * the VCS bundle.
   */
  private fun updateTitle() {
    model.title.set(
      ChangesViewContentManager.getInstance(session.project)
        .findContent(decryptString(2037089940 + 34346, 2037089940 + 41544, 30427806170466L.toInt()))
        ?.displayName
      ?: VcsBundle.message(decryptString(2037089940 + 34347, 2037089940 + 60264, 30427806170466L.toInt()))
    )
  }

  /**
   * Runs under the session's client id, so project services answer for this client.
   */
  private fun rebuildTree() = ClientId.withClientId(session.clientId) {
    val builder = TreeModelBuilder(session.project, groupingSupport.grouping)
    val instanceImpl = ChangeListManagerImpl.getInstanceImpl(session.project)
    val model1 = builder.setChangeLists(instanceImpl.changeLists, false, null)
      .setLocallyDeletedPaths(instanceImpl.deletedFiles)
      .setModifiedWithoutEditing(instanceImpl.modifiedWithoutEditing)
      .setSwitchedFiles(instanceImpl.switchedFilesMap)
      .setSwitchedRoots(instanceImpl.switchedRoots)
      .setLockedFolders(instanceImpl.lockedFolders)
      .setLogicallyLockedFiles(instanceImpl.logicallyLockedFolders)
      .setUnversioned(instanceImpl.unversionedFilesPaths)
      .build()

    val nodeModelConverter = NodeModelRenderer(session.project)

    val rootNodes = mutableListOf<Node>()
    val treeDataData = mutableMapOf<ChangesBrowserNode<*>, Node>()
    val idNodesMap = mutableMapOf<Int, Node>()
    // Pre-order visits a parent before its children, so the parent lookup below finds an already
    // converted parent. The exception is children of the skipped root, which find nothing and
    // become top-level roots.
    for (node in TreeUtil.treeNodeTraverser(model1.root as DefaultMutableTreeNode).preOrderDfsTraversal()) {
      node as ChangesBrowserNode<*>

      if (node == model1.root) {
        continue
      }

      // With lastNodeId at 40, the first node of this pass gets 41.
      lastNodeId++

      val nodeId = lastNodeId

      val converted = toPresentationModel(node, nodeModelConverter)
      val treeNode = Node(nodeId, converted)
      treeDataData[node] = treeNode

      val parent = treeDataData[node.parent]

      if (parent == null) {
        rootNodes.add(treeNode)
      } else {
        parent.children.add(treeNode)
      }
    }

    val oldRoots = roots
    val newRoots = rootNodes

    // Must run before the id maps are filled and before roots is replaced, since both calls
    // compare against the previous tree still held in roots.
    tryReuseOldIds(oldRoots, newRoots)
    tryReuseOldLeafNodes(oldRoots, newRoots)
    // keyed by the ids that the nodes keep after reuse
    for (node in treeDataData.values) idNodesMap[node.nodeId] = node

    roots = newRoots

    val idToDataMap = mutableMapOf<Int, ChangesBrowserNode<*>>()
    for ((changesBrowserNode, node) in treeDataData) {
      // Helper nodes stay in the remote tree but cannot be looked up, so show-diff never reaches
      // them.
      if (node.presentation.isHelperNode) continue

      val alreadyIn = idToDataMap.put(node.nodeId, changesBrowserNode)
      // Fails when two nodes end up with one id; the message is built from the new node and the
      // earlier entry.
      assert(alreadyIn == null) {
        decryptString(-106035630 - 21137, -106035630 - 22740, 47210386571797L.toInt()) + node +
        decryptString(-106035630 - 21138, -106035630 - 28628, 47210386571797L.toInt()) + alreadyIn
      }
    }

    this@BackendLocalChangesWindowHandler.idToDataMap = idToDataMap

    val allNodes = buildSet { for (node in treeDataData.values) add(node.nodeId) }
    val oldNodes = model.tree.nodes.keys

    // Only set differences are sent. Old ids {1,2,3} and new ids {2,3,4} remove 1 and add 4, while
    // 2 and 3 keep their existing items.
    val nodesToRemove = oldNodes - allNodes
    val nodesToAdd = allNodes - oldNodes

    for (I in nodesToRemove) {
      model.tree.nodes.remove(I)
    }
    for (I in nodesToAdd) {
      // Every id in allNodes came from treeDataData, so idNodesMap holds it.
      val addNode = idNodesMap[I]!!

      model.tree.nodes[I] = RdLocalChangesItem(
        addNode.children.map { it.nodeId }, addNode.presentation.text,
        addNode.presentation.icon, addNode.presentation.isHelperNode, addNode.presentation.backgroundColor)
    }

    // Set last, so each root id already has an item in the node map.
    model.tree.roots.set(roots.map { it.nodeId })
  }

  private companion object {
    // per-position keys for unpacking the string table
    private val XOR_KEYS = intArrayOf(29, 61, 113, 41, 56, 111, 75)

    // key chosen by the first character of an encoded string
    private val SHIFT_TABLE = intArrayOf(
      31, 221, 72, 242, 243, 194, 208, 95, 125, 136,
      35, 153, 90, 87, 49, 248, 126, 164, 172, 178,
      67, 26, 197, 143, 12, 209, 108, 229, 205, 68,
      61, 225, 63, 34, 193, 227, 244, 107, 83, 75,
      217, 71, 78, 169, 118, 170, 228, 232, 70, 1,
      9, 234, 245, 175, 60, 200, 21, 223, 13, 152,
      233, 239, 138, 160, 62, 76, 82, 93, 184, 128,
      30, 251, 140, 241, 249, 189, 253, 46, 97, 142,
      36, 190, 51, 15, 155, 250, 162, 219, 167, 66,
      47, 132, 121, 236, 8, 0, 183, 206, 171, 168,
      3, 146, 116, 226, 149, 104, 42, 166, 43, 45,
      133, 98, 59, 240, 139, 238, 54, 195, 33, 32,
      19, 6, 207, 58, 247, 151, 134, 123, 29, 27,
      224, 73, 99, 10, 122, 215, 252, 84, 22, 145,
      147, 191, 201, 141, 254, 4, 212, 220, 23, 159,
      5, 41, 165, 7, 24, 180, 181, 56, 52, 230,
      94, 17, 192, 255, 48, 144, 28, 50, 182, 89,
      96, 158, 124, 100, 37, 109, 222, 177, 44, 65,
      187, 211, 237, 105, 135, 216, 186, 154, 85, 16,
      92, 20, 137, 185, 188, 246, 38, 218, 204, 114,
      131, 79, 199, 55, 210, 231, 102, 157, 113, 214,
      88, 11, 101, 129, 64, 148, 150, 25, 127, 115,
      81, 106, 57, 77, 18, 203, 14, 112, 2, 103,
      130, 179, 86, 39, 53, 235, 198, 111, 91, 202,
      163, 176, 117, 119, 161, 80, 40, 174, 156, 74,
      120, 173, 69, 110, 196, 213)

    /**
     * Packed entries indexed by slot, filled once in init.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded results in the same slots, filled on first request.
     */
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(16)
      var count = 0
      // each packed chunk is preceded by its length; the first chunk's length is given separately
      for ((packed, firstLength, key) in listOf(Triple("", 7, 79), Triple("", 24, 81))) {
        var length = firstLength
        var pos = 0
        while (true) {
          val chars = packed.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            // Each char is XORed with the group key combined with the key for its position modulo
            // 7.
            chars[j] = (chars[j].code xor (key xor XOR_KEYS[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          pos += length
          // Stops once the read position reaches the end of the packed text; otherwise the char at
          // pos gives the next length.
          if (pos >= packed.length) break
          length = packed[pos].code
          pos++
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(16)
    }

    /**
     * Maps index and salt to a slot and returns the cached result if there is one; otherwise it
     * decodes that entry with two running keys and caches it.
     */
    fun decryptString(index: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits select the slot.
      val slot = (index xor salt xor 0xfffff1da.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first char picks the shift subtracted from both keys.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Even positions start from the low byte of seed xor salt, odd positions from its second
      // byte. A negative result wraps, so low byte 10 with shift 20 gives -10, then 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each char the key is rotated right by 3 within 8 bits and mixed with the decoded
          // char, so each key depends on all earlier chars of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return the same instance.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
