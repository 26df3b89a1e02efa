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
   * name; a named language no provider claims stands as it is; with none named, the first
   * provider's default dialect.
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
             ?: languageByName(languageName.ifEmpty { specLanguage })?.let { lang -> first { it.getJupyterDialect(lang) } ?: lang }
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

  companion object {
    /** Reads notebook JSON; fails on bad JSON or a root that is no object. */
    @JvmStatic
    fun tryCreateJupyterNotebook(text: String): Result<JupyterNotebookBase> = runCatching {
      val node = org.jetbrains.plugins.notebooks.getJackson().readTree(text) as? ObjectNode
                 ?: throw IllegalArgumentException("not a notebook: the JSON root is no object")
      JupyterNotebookBase(node, JupyterNotebookSchemaFactory.createSchema(node))
    }
  }

  private fun languageByName(name: String): Language? = name.takeIf { it.isNotEmpty() }?.replaceFirstChar { it.uppercase() }?.let {
    Language.findLanguageByID(it) ?: Language(it)
  }

  private fun sourceOf(node: JsonNode): String = if (node.isArray) node.joinToString("") { it.asText() } else node.asText("")
}
