// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.lang.Language
import org.jetbrains.plugins.notebooks.jupyter.lang.JupyterDialectProvider

enum class JupyterCellType { CODE, MARKDOWN, RAW }

/** One cell of the notebook JSON, [index] being its place among the cells. */
class JupyterCell(val id: String?, val index: Int?, val cellType: JupyterCellType, val executionCount: Int?, val source: String)

class JupyterNotebookSchema(val major: Int, val minor: Int)

object JupyterNotebookSchemaFactory {
  /** The nbformat version the JSON declares (4.0 when absent). */
  @JvmStatic
  fun createSchema(node: ObjectNode): JupyterNotebookSchema =
    JupyterNotebookSchema(node.path("nbformat").asInt(4), node.path("nbformat_minor").asInt(0))
}

/** A notebook read from its .ipynb JSON. */
open class JupyterNotebookBase(val json: ObjectNode, val schema: JupyterNotebookSchema) {

  /**
   * The cell-code dialect, asked of the registered dialect providers from the metadata: the
   * language_info MIME type, then the kernelspec language, then the kernel name, then the language
   * name; else the first provider's default dialect.
   */
  val language: Language?
    get() {
      val providers = JupyterDialectProvider.EP_NAME.extensionList
      val metadata = json.path("metadata")
      val mime = metadata.path("language_info").path("mimetype").asText("")
      val specLanguage = metadata.path("kernelspec").path("language").asText("")
      val kernelName = metadata.path("kernelspec").path("name").asText("")
      val languageName = metadata.path("language_info").path("name").asText("")
      fun first(ask: (JupyterDialectProvider) -> Language?) = providers.firstNotNullOfOrNull(ask)
      return (if (mime.isNotEmpty()) first { it.getLanguageFromMimeType(mime) } else null)
             ?: (if (specLanguage.isNotEmpty()) first { it.getJupyterDialectByKernelSpecLanguage(specLanguage) } else null)
             ?: (if (kernelName.isNotEmpty()) first { it.getJupyterDialectByKernelName(kernelName) } else null)
             ?: Language.findLanguageByID(languageName.replaceFirstChar { it.uppercase() })?.let { lang -> first { it.getJupyterDialect(lang) } }
             ?: providers.firstOrNull()?.getDefaultDialect()
    }

  fun computeCells(): List<JupyterCell> = json.path("cells").mapIndexed { index, cell ->
    val type = when (cell.path("cell_type").asText()) {
      "markdown" -> JupyterCellType.MARKDOWN
      "raw" -> JupyterCellType.RAW
      else -> JupyterCellType.CODE
    }
    val count = cell.path("execution_count").takeIf { it.isInt }?.asInt()
    JupyterCell(cell.path("id").takeIf { it.isTextual }?.asText(), index, type, count, sourceOf(cell.path("source")))
  }

  /** The notebook as one source text: each cell after its marker line ("#%%", "#%% md" or "#%% raw"). */
  fun asSource(): String = computeCells().joinToString("\n\n") { cell ->
    val marker = when (cell.cellType) {
      JupyterCellType.CODE -> "#%%"
      JupyterCellType.MARKDOWN -> "#%% md"
      JupyterCellType.RAW -> "#%% raw"
    }
    "$marker\n${cell.source}"
  }

  private fun sourceOf(node: JsonNode): String = if (node.isArray) node.joinToString("") { it.asText() } else node.asText("")
}
