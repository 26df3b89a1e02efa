// Stand-in for the host (notebooks plug-in): called members only.
package com.intellij.notebooks.ui.editor.actions.command.mode

/** A notebook editor either edits a cell's text or commands whole cells. */
enum class NotebookEditorMode { EDIT, COMMAND }
