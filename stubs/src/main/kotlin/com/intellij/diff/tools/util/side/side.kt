// Stand-in for the host (IDE platform, diff): called members only.
package com.intellij.diff.tools.util.side

import com.intellij.openapi.editor.Editor

/** A diff viewer, one text or two. */
abstract class DiffViewerBase

class OnesideTextDiffViewer(val editor: Editor) : DiffViewerBase()

/** The left and the right side. */
enum class Side(val index: Int) { LEFT(0), RIGHT(1) }

class TwosideTextDiffViewer(val editors: List<Editor>, var currentSide: Side) : DiffViewerBase() {
  val currentEditor: Editor get() = editors[currentSide.index]
}
