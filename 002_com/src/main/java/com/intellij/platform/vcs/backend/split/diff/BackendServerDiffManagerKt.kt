/*
 * Captures where the user is inside a diff editor and rebuilds diff request chains from diff
 * virtual files. createDiffNavigatable reads the chain index and caret state from either a remote
 * editor's chain model or a local change-view processor, then wraps them with the file in a
 * navigatable. extractRequestChain picks a chain source by file type. getDiffEditorTabName
 * shortens long titles.
 */
package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.diff.editor.DiffVirtualFileWithProducers
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.diffViewer.OneSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideState
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import com.jetbrains.rd.util.string.IPrintable

internal fun createDiffNavigatable(
  project: Project,
  file: DiffViewerVirtualFile,
  editor: FileEditor
): FileEditorNavigatable? {
  // These are assigned in every branch that does not return, so a navigatable is built only for
  // recognised editors.
  val diffIndex: Int
  val diffState: IPrintable?
  when (editor) {
    is DiffRequestRemoteEditor -> {
      // Any missing part of the remote model makes the whole call return null instead of a partial
      // position.
      val remoteHandler = editor.handler ?: return null
      val chainEditorModel = remoteHandler.chainModel ?: return null
      diffIndex = chainEditorModel.index.valueOrNull ?: return null
      val viewerModel = chainEditorModel.viewer.valueOrNull ?: return null
      // Only one-side and two-side viewer models carry a state; other viewers keep the index with
      // a null state.
      diffState = when (viewerModel) {
        is OneSideDiffViewerModel -> viewerModel.state.valueOrNull
        is TwoSideDiffViewerModel -> viewerModel.state.valueOrNull
        else -> null
      }
    }
    is DiffEditorViewerFileEditor -> {
      val viewer = editor.editorViewer
      if (viewer !is ChangeViewDiffRequestProcessor) return null

      val diffRequests = viewer.iterateAllChanges()
      // If the current change is absent from the list, indexOf gives -1 and that value is passed
      // on.
      diffIndex = diffRequests.indexOf(viewer.currentChange)

      val currentViewer = viewer.activeViewer ?: return null
      // One side stores a caret offset; two sides store the active side's index and its caret
      // offset.
      diffState = when (currentViewer) {
        is OnesideTextDiffViewer -> OneSideState(currentViewer.editor.caretModel.offset)
        is TwosideTextDiffViewer -> TwoSideState(currentViewer.currentSide.index, currentViewer.currentEditor.caretModel.offset)
        else -> null
      }
    }
    else -> return null
  }

  return BackendDiffFileEditorNavigatable(project, file, diffIndex, diffState)
}

internal fun canExtractRequestChain(file: VirtualFile): Boolean = file is SimpleDiffVirtualFile ||
                                                                   file is ChainDiffVirtualFile ||
                                                                   file is PreviewDiffVirtualFile

internal fun extractRequestChain(file: VirtualFile): DiffRequestChain? {
  if (file is SimpleDiffVirtualFile) {
    return SimpleDiffRequestChain(file.request)
  }
  if (file is ChainDiffVirtualFile) {
    return file.chain
  }
  if (file is DiffVirtualFileWithProducers) {
    // A null producer list returns null rather than falling through to the later check.
    val producers = file.collectDiffProducers(false) ?: return null
    return SimpleDiffRequestChain.fromProducers(producers)
  }
  if (file is PreviewDiffVirtualFile) {
    // Only chain-backed providers can give a chain; any other provider yields null.
    return (file.provider as? ChainBackedDiffPreviewProvider)?.createDiffRequestChain()
  }
  return null
}

// Long names are cut to their first word when it is short enough, otherwise shortened with an ellipsis.
fun getDiffEditorTabName(tabName: String): String {
  if (tabName.length < 30) {
    return tabName
  }

  val firstWordEnd = tabName.indexOf(' ')
  val maxTabNameLength = 30
  // Example: a 40-character title with its first space at index 7 returns 7 characters, while a
  // leading space (0) or no space (-1) falls to the ellipsis.
  if (firstWordEnd in 1..<maxTabNameLength) {
    return tabName.substring(0, firstWordEnd)
  }

  // The suffix length of 0 keeps only the start of the name.
  return StringUtil.shortenTextWithEllipsis(tabName, maxTabNameLength, 0)
}
