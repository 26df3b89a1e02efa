package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.diffViewer.DiffRequestChainModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideState
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import com.jetbrains.rd.util.string.IPrintable

/** The backend's editor of a diff that a remote client shows; [handler] holds the client's diff chain model. */
class DiffRequestRemoteEditor(override val file: DiffViewerVirtualFile) : FileEditor {
  class Handler(val chainModel: DiffRequestChainModel?)

  @Volatile
  var handler: Handler? = null
}

/** Goes to diff [index] of [file]'s chain, with the caret where [state] says, in the remote editors of that file. */
class BackendDiffFileEditorNavigatable(
  private val project: Project,
  override val file: DiffViewerVirtualFile,
  val index: Int,
  val state: IPrintable?,
) : FileEditorNavigatable {
  override fun navigate(requestFocus: Boolean) {
    for (editor in FileEditorManager.getInstance(project).getEditors(file)) {
      val chainModel = (editor as? DiffRequestRemoteEditor)?.handler?.chainModel ?: continue
      chainModel.index.set(index)
      when (val viewer = chainModel.viewer.valueOrNull) {
        is OneSideDiffViewerModel -> (state as? OneSideState)?.let { viewer.state.set(it) }
        is TwoSideDiffViewerModel -> (state as? TwoSideState)?.let { viewer.state.set(it) }
        else -> {}
      }
    }
  }

  override fun canNavigate(): Boolean = true
  override fun canNavigateToSource(): Boolean = false
}
