// Stand-in for the host (documents shared over a session's protocol): called members only.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document

/** How the sides name a document: a file of the project, or text that lives only in the session. */
data class RdDocumentId(val name: String, val localFile: Boolean)

fun isLocalFile(id: RdDocumentId): Boolean = id.localFile

/** Keeps a document in step between the sides. */
class PatchEngineDocumentSynchronizer(val document: Document, val documentId: RdDocumentId)
