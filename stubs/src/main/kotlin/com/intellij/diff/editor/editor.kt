// Stand-in for the host (IDE platform, diff): called members only.
package com.intellij.diff.editor

import com.intellij.diff.chains.DiffRequest
import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.DiffRequestProducer
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

/** A file that opens as a diff; it has no contents of its own. */
abstract class DiffViewerVirtualFile(name: String) : VirtualFile(Paths.get("/diff", name)) {
  override val isValid: Boolean get() = true
}

abstract class DiffVirtualFileWithProducers(name: String) : DiffViewerVirtualFile(name) {
  abstract fun collectDiffProducers(selectedOnly: Boolean): List<DiffRequestProducer>?
}

class SimpleDiffVirtualFile(val request: DiffRequest) : DiffViewerVirtualFile(request.title ?: "Diff")

class ChainDiffVirtualFile(val chain: DiffRequestChain, name: String) : DiffVirtualFileWithProducers(name) {
  override fun collectDiffProducers(selectedOnly: Boolean): List<DiffRequestProducer> = chain.requests
}

/** Shows what an [editorViewer] (a diff request processor) shows. */
class DiffEditorViewerFileEditor(override val file: VirtualFile, val editorViewer: Any) : FileEditor

/** The file a diff editor tab shows. */
open class DiffVirtualFile(name: String) : DiffViewerVirtualFile(name)
