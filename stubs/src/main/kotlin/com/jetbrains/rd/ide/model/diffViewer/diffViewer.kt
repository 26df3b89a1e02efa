// Stand-in for the host (split-mode protocol model, diff): called members only.
package com.jetbrains.rd.ide.model.diffViewer

import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rdclient.client.ProtocolModel

/** The caret of a one-side diff viewer. */
data class OneSideState(val caretOffset: Int) : IPrintable

/** The side the caret is in (0 left, 1 right) and its offset there. */
data class TwoSideState(val side: Int, val caretOffset: Int) : IPrintable

abstract class DiffViewerModel

class OneSideDiffViewerModel : DiffViewerModel() {
  val state: OptProperty<OneSideState> = OptProperty()
}

class TwoSideDiffViewerModel : DiffViewerModel() {
  val state: OptProperty<TwoSideState> = OptProperty()
}

/** The diff chain a remote client is looking at: which diff of it, and in which viewer. */
class DiffRequestChainModel {
  val index: OptProperty<Int> = OptProperty()
  val viewer: OptProperty<DiffViewerModel> = OptProperty()
}

class DiffViewersModel

val ProtocolModel.diffViewersModel: DiffViewersModel
  get() = synchronized(this) { getUserData(DIFF_VIEWERS) ?: DiffViewersModel().also { putUserData(DIFF_VIEWERS, it) } }

private val DIFF_VIEWERS = Key.create<DiffViewersModel>("diffViewersModel")
