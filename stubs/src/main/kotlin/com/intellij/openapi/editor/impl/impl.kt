// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.ex.DocumentEx

class DocumentImpl(text: CharSequence) : DocumentEx(text)

/** The id of an editor, as the split-mode RPC passes it. */
data class EditorId(val id: Long)
