// Stand-in for the host (Jupyter plug-in): called members only. A notebook is its .ipynb JSON
// (nbformat 4), read and written with Jackson; its source form is the cells' text, each under a
// marker line: "#%%" (code), "#%% md" (markdown) or "#%% raw".
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.core.util.Separators
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import org.jetbrains.plugins.notebooks.getJackson
import org.jetbrains.plugins.notebooks.jupyter.lang.JupyterDialectProvider
import org.jetbrains.plugins.notebooks.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import java.io.Reader
import java.util.concurrent.CopyOnWriteArrayList

enum class JupyterCellType(val jsonName: String, val marker: String) {
  CODE("code", "#%%"), MARKDOWN("markdown", "#%% md"), RAW("raw", "#%% raw");

  companion object {
    fun byMarker(line: String): JupyterCellType? = entries.sortedByDescending { it.marker.length }.firstOrNull { line.trimEnd() == it.marker }
      ?: CODE.takeIf { line.startsWith(CODE.marker) }
  }
}

interface JupyterNotebookEvent
class NotebookChanged : JupyterNotebookEvent

fun interface JupyterChangeListener {
  fun onChange(event: JupyterNotebookEvent)
}

class JupyterListenerList<L> {
  private val listeners = CopyOnWriteArrayList<L>()
  fun addListener(listener: L) { listeners += listener }
  internal fun all(): List<L> = listeners
}

class JupyterNotebookListeners {
  val changeListeners: JupyterListenerList<JupyterChangeListener> = JupyterListenerList()
}

class JupyterNotebookSchema(val major: Int, val minor: Int) {
  val version: JupyterNotebookSchemaVersion get() = JupyterNotebookSchemaVersion(major, minor)
}

object JupyterNotebookSchemaFactory {
  /** The nbformat version the JSON declares (4.0 when absent). */
  @JvmStatic
  fun createSchema(node: ObjectNode): JupyterNotebookSchema =
    JupyterNotebookSchema(node.path("nbformat").asInt(4), node.path("nbformat_minor").asInt(0))
}

/** One cell: its JSON object in the notebook, [index] being its place among the cells. Setting a field tells the notebook's change listeners. */
class JupyterCell internal constructor(private val notebook: JupyterNotebookBase, val json: ObjectNode, val index: Int?) {
  val id: String? get() = json.get("id")?.takeIf { it.isTextual }?.asText()
  val cellType: JupyterCellType get() = JupyterCellType.entries.firstOrNull { it.jsonName == json.path("cell_type").asText() } ?: JupyterCellType.CODE

  var source: String
    get() = json.get("source").let { if (it is ArrayNode) it.joinToString("") { line -> line.asText() } else it?.asText() ?: "" }
    set(value) { json.set<JsonNode>("source", sourceLines(value)); notebook.changed() }

  /** A code cell always has an outputs list in nbformat: null empties it. A markdown or raw cell has none: null leaves it out. */
  var outputs: ArrayNode?
    get() = json.get("outputs") as? ArrayNode
    set(value) {
      if (value == null && cellType != JupyterCellType.CODE) json.remove("outputs")
      else json.set<JsonNode>("outputs", value ?: JsonNodeFactory.instance.arrayNode())
      notebook.changed()
    }

  /** Null is a code cell's "not run"; a markdown or raw cell has no count. */
  var executionCount: Int?
    get() = json.get("execution_count")?.takeIf { it.isNumber }?.asInt()
    set(value) {
      if (value != null) json.put("execution_count", value)
      else if (cellType == JupyterCellType.CODE) json.putNull("execution_count") else json.remove("execution_count")
      notebook.changed()
    }
}

private fun sourceLines(text: String): ArrayNode =
  JsonNodeFactory.instance.arrayNode().also { array -> Regex("[^\n]*\n|[^\n]+$").findAll(text).forEach { array.add(it.value) } }

open class JupyterNotebookBase(val json: ObjectNode, val schema: JupyterNotebookSchema) {
  val listeners: JupyterNotebookListeners = JupyterNotebookListeners()

  val cells: List<JupyterCell>
    get() = (json.get("cells") as? ArrayNode)?.filterIsInstance<ObjectNode>()?.mapIndexed { i, cell -> JupyterCell(this, cell, i) } ?: emptyList()

  fun computeCells(): List<JupyterCell> = cells

  /**
   * The cell-code dialect, asked of the registered dialect providers from the metadata: the
   * language_info MIME type, then the kernelspec language, then the kernel name, then the language
   * name; for metadata that names no kernel, the first provider's default dialect; else the plain
   * Jupyter language.
   */
  val language: Language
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
             ?: providers.firstOrNull()?.getDefaultDialect()?.takeIf { listOf(mime, specLanguage, kernelName, languageName).all { it.isEmpty() } }
             ?: JupyterLanguage
    }

  /** The source form: each cell's marker line, then its text. */
  fun asSource(): String = cells.joinToString("\n") { it.cellType.marker + "\n" + it.source }

  /**
   * Takes the cells from a source form. A cell that is still there (an old cell of the same type and
   * text, each taken once, in order) keeps its JSON (id, metadata, outputs); a new or edited cell
   * starts empty.
   */
  fun updateFromSource(text: String) {
    val old = cells.toMutableList()
    val array = JsonNodeFactory.instance.arrayNode()
    var type: JupyterCellType? = null
    val lines = mutableListOf<String>()
    fun flush() {
      val cellType = type ?: if (lines.isEmpty()) return else JupyterCellType.CODE
      val source = lines.joinToString("\n")
      val kept = old.firstOrNull { it.cellType == cellType && it.source == source }?.also { old.remove(it) }
      val node = kept?.json ?: newCell(cellType).also { it.set<JsonNode>("source", sourceLines(source)) }
      array.add(node)
      lines.clear()
    }
    for (line in text.split("\n")) {
      val marker = JupyterCellType.byMarker(line)
      if (marker != null) { flush(); type = marker } else lines += line
    }
    flush()
    json.set<JsonNode>("cells", array)
    changed()
  }

  /** The .ipynb text, laid out as nbformat writes it (one-space indent, `"key": value`, `{}` and `[]` when empty). */
  fun toJsonText(): String {
    val separators = Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER)
      .withObjectEmptySeparator("").withArrayEmptySeparator("")
    val printer = DefaultPrettyPrinter(separators).withObjectIndenter(DefaultIndenter(" ", "\n")).withArrayIndenter(DefaultIndenter(" ", "\n"))
    return getJackson().writer(printer).writeValueAsString(json) + "\n"
  }

  internal fun changed() {
    val event = NotebookChanged()
    listeners.changeListeners.all().forEach { it.onChange(event) }
  }

  private fun newCell(type: JupyterCellType): ObjectNode = JsonNodeFactory.instance.objectNode().also {
    it.put("cell_type", type.jsonName)
    if (schema.major > 4 || schema.major == 4 && schema.minor >= 5) it.put("id", java.util.UUID.randomUUID().toString().take(8))
    it.putObject("metadata")
    if (type == JupyterCellType.CODE) {
      it.putNull("execution_count")
      it.putArray("outputs")
    }
  }

  companion object {
    fun tryCreateJupyterNotebook(reader: Reader): Result<JupyterNotebookBase> = tryCreateJupyterNotebook(reader.readText())

    fun tryCreateJupyterNotebook(text: String): Result<JupyterNotebookBase> = runCatching {
      val node = getJackson().readTree(text) as? ObjectNode ?: throw IllegalArgumentException("A notebook is a JSON object")
      if (node.get("cells") !is ArrayNode) throw IllegalArgumentException("A notebook has a cells list")
      JupyterNotebookBase(node, JupyterNotebookSchemaFactory.createSchema(node))
    }

    fun createEmptyJupyterNotebook(version: JupyterNotebookSchemaVersion): JupyterNotebookBase {
      val node = JsonNodeFactory.instance.objectNode()
      node.putArray("cells")
      node.putObject("metadata")
      node.put("nbformat", version.major)
      node.put("nbformat_minor", version.minor)
      return JupyterNotebookBase(node, JupyterNotebookSchema(version.major, version.minor))
    }
  }
}
