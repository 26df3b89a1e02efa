package com.intellij.jupyter.split.common

import com.intellij.openapi.editor.impl.EditorId

/** New outputs of a notebook editor's cells; one flow serves every editor, so each names its editor. */
data class CellOutputsData(val editorId: EditorId)

/** A change of a notebook editor's cell execution status. */
data class CellExecutionStatus(val editorId: EditorId)

/** A message from the back end to a notebook editor's web view. */
data class WebViewBackToFrontMessage(val message: String)
