/*
 * Builds navigatables that record which change of a diff chain is shown and where the caret is,
 * and unwraps diff virtual files into request chains. For a remote diff editor, the index and
 * viewer state come from its handler's chain model. For a local editor, they are read from the
 * change processor and the active text viewer's caret. The chain helpers test and unwrap the diff
 * file kinds, and the tab-name helper trims long titles.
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

fun createDiffNavigatable(project: Project, file: DiffViewerVirtualFile, editor: FileEditor): FileEditorNavigatable? {
  when (editor) {
    is DiffRequestRemoteEditor -> {
      val chainModel = editor.handler?.chainModel ?: return null
      val index = chainModel.index.valueOrNull ?: return null
      // A viewer model of neither known kind still yields a navigatable with null state; only a
      // missing viewer returns null.
      val state = when (val viewerModel = chainModel.viewer.valueOrNull ?: return null) {
        is OneSideDiffViewerModel -> viewerModel.state.valueOrNull
        is TwoSideDiffViewerModel -> viewerModel.state.valueOrNull
        else -> null
      }
      return BackendDiffFileEditorNavigatable(project, file, index, state)
    }
    is DiffEditorViewerFileEditor -> {
      val processor = editor.editorViewer as? ChangeViewDiffRequestProcessor ?: return null
      // indexOf gives -1 when the current change is not among all changes, and that value is
      // passed on as is.
      val index = processor.iterateAllChanges().indexOf(processor.currentChange)
      val state = when (val viewer = processor.activeViewer ?: return null) {
        is OnesideTextDiffViewer -> OneSideState(viewer.editor.caretModel.offset)
        is TwosideTextDiffViewer -> TwoSideState(viewer.currentSide.index, viewer.currentEditor.caretModel.offset)
        else -> null
      }
      return BackendDiffFileEditorNavigatable(project, file, index, state)
    }
    else -> return null
  }

}

internal fun canExtractRequestChain(file: VirtualFile): Boolean {
  // A PreviewDiffVirtualFile passes this check, yet extractRequestChain returns null unless its
  // provider is chain-backed.
  return file is SimpleDiffVirtualFile ||
         file is ChainDiffVirtualFile ||
         file is PreviewDiffVirtualFile
}

internal fun extractRequestChain(file: VirtualFile): DiffRequestChain? {
  // Branches are tried in order, so a file matching several types takes the first.
  return when (file) {
    is SimpleDiffVirtualFile -> SimpleDiffRequestChain(file.request)
    is ChainDiffVirtualFile -> file.chain
    is DiffVirtualFileWithProducers -> {
      // A null producer list yields no chain.
      val producers = file.collectDiffProducers(false) ?: return null
      SimpleDiffRequestChain.fromProducers(producers)
    }
    is PreviewDiffVirtualFile -> {
      val provider = file.provider as? ChainBackedDiffPreviewProvider ?: return null
      provider.createDiffRequestChain()
    }
    else -> null
  }
}

// Long names are cut at the first space if it comes early enough, otherwise shortened with an ellipsis
fun getDiffEditorTabName(tabName: String): String {
  if (tabName.length < 30) return tabName

  val index = tabName.indexOf(' ')
  // For a 40-character name, a first space at index 4 keeps 4 characters. A leading space, no
  // space, or a first space at index 30 or later shortens the name to 30 characters with an
  // ellipsis.
  return if (index in 1..29) {
    tabName.substring(0, index)
  }
  else {
    StringUtil.shortenTextWithEllipsis(tabName, 30, 0)
  }
}
