// Stand-in for the host (notebooks plug-in): called members only. This class's package holds files
// of the first commit, but the host's ConvertAction and NotebookCellLinesEditHelper take it, and
// the stand-in can't see the project's classes, so it stands here.
package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.lang.Language
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/** The text of a notebook's cells in [language], with the cells' line ranges in it. */
data class NotebookCellsContents(val text: String, val ranges: List<NotebookCellLines.Interval>, val language: Language)
