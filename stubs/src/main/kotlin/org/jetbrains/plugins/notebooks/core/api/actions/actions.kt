// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.core.api.actions

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.AnActionEvent
import standin.host.PluginRegistry
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.core.impl.actions.NotebookCellsContents
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/** Writes cells as text of a language: a notebook's source form, or a Python script. */
fun interface NotebookCellLinesEditHelper {
  /** The text of the cells of [content], to be put at line [at]. */
  fun makeInsertedCells(content: NotebookCellsContents, at: Int): String

  companion object {
    private fun cells(content: NotebookCellsContents): List<Pair<NotebookCellLines.CellType, List<String>>> {
      val lines = content.text.split("\n")
      return NotebookCellLines.intervals(lines).map { cell ->
        val body = lines.subList(if (cell.hasMarker) cell.lines.first + 1 else cell.lines.first, cell.lines.last + 1)
        cell.type to body
      }
    }

    private fun marker(type: NotebookCellLines.CellType) = when (type) {
      NotebookCellLines.CellType.CODE -> "#%%"
      NotebookCellLines.CellType.MARKDOWN -> "#%% md"
      NotebookCellLines.CellType.RAW -> "#%% raw"
    }

    private val notebookHelper = NotebookCellLinesEditHelper { content, _ ->
      cells(content).joinToString("\n") { (type, body) -> (listOf(marker(type)) + body).joinToString("\n") }
    }

    /** In a script, the lines of markdown and raw cells are comments. */
    private val pythonHelper = NotebookCellLinesEditHelper { content, _ ->
      cells(content).joinToString("\n") { (type, body) ->
        (listOf(marker(type)) + if (type == NotebookCellLines.CellType.CODE) body else body.map { if (it.isEmpty()) "#" else "# $it" }).joinToString("\n")
      }
    }

    fun forLanguage(language: Language): NotebookCellLinesEditHelper? = when {
      language.isKindOf(JupyterLanguage) -> notebookHelper
      language.isKindOf(PythonLanguage.INSTANCE) -> pythonHelper
      else -> null
    }
  }
}

/** Language extension: what runs a notebook's cells (registered as `com.intellij.notebooks.runActionsHandler` with its `language`). */
interface NotebookEditorRunActionsHandler {
  fun runAllAbove(e: AnActionEvent)

  companion object {
    fun forLanguage(language: Language): NotebookEditorRunActionsHandler? = forLanguage("com.intellij.notebooks.runActionsHandler", language)
  }
}

/** Language extension: cell edits of a notebook (registered as `com.intellij.notebooks.cellEditActionsHandler` with its `language`). */
interface NotebookEditorCellEditActionsHandler {
  companion object {
    fun forLanguage(language: Language): NotebookEditorCellEditActionsHandler? = forLanguage("com.intellij.notebooks.cellEditActionsHandler", language)
  }
}

private val created = java.util.concurrent.ConcurrentHashMap<String, Any>()

@Suppress("UNCHECKED_CAST")
private fun <T> forLanguage(point: String, language: Language): T? =
  PluginRegistry.extensionsOf(point).firstOrNull { it.attributes["language"] == language.id }
    ?.let { reg -> created.computeIfAbsent(point + language.id) { PluginRegistry.instantiate(reg, null) } as T }
