// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** An editor's id, as sent between frontend and backend. */
data class EditorId(val id: Int)

private val editorsById = ConcurrentHashMap<EditorId, Editor>()
private val ids = ConcurrentHashMap<Editor, EditorId>()
private val nextId = AtomicInteger()

fun Editor.editorId(): EditorId = ids.computeIfAbsent(this) { EditorId(nextId.incrementAndGet()).also { id -> editorsById[id] = this } }

fun EditorId.findEditorOrNull(): Editor? = editorsById[this]
