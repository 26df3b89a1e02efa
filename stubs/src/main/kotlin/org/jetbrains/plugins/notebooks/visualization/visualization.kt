// Stand-in for the host (notebooks plug-in): called members only. The same cells as
// com.intellij.notebooks.visualization, under the older package name.
package org.jetbrains.plugins.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.notebooks.visualization.getCellByOffset as cellByOffset
import com.intellij.notebooks.visualization.getCells as cells
import com.intellij.notebooks.visualization.getContentText as contentText
import com.intellij.notebooks.visualization.getFirstContentLine as firstContentLine

typealias NotebookCellLines = com.intellij.notebooks.visualization.NotebookCellLines

fun com.intellij.notebooks.visualization.NotebookCellLines.Interval.getFirstContentLine(): Int = firstContentLine()

fun NotebookCellLines.getCells(lines: IntRange): List<com.intellij.notebooks.visualization.NotebookCellLines.Interval> = cells(lines)

fun Editor.getCellByOffset(offset: Int): com.intellij.notebooks.visualization.NotebookCellLines.Interval = cellByOffset(offset)

fun Document.getContentText(cell: com.intellij.notebooks.visualization.NotebookCellLines.Interval): String = contentText(cell)
