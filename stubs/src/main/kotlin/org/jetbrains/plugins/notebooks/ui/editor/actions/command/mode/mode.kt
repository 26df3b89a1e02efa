// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** Command mode works on cells, edit mode on the text inside one. */
enum class NotebookEditorMode { COMMAND, EDIT }

private val MODE_KEY = Key.create<NotebookEditorMode>("NotebookEditorMode")

fun Editor.setMode(mode: NotebookEditorMode) = putUserData(MODE_KEY, mode)

val Editor.currentMode: NotebookEditorMode get() = getUserData(MODE_KEY) ?: NotebookEditorMode.COMMAND
