package com.intellij.docker.ui.scaffold

import com.intellij.ui.SimpleTextAttributes
import javax.swing.DefaultListModel
import javax.swing.Icon

/** Pieces of text with attributes, some of them links. */
open class TextRuns {
  class Run(val text: String, val attributes: SimpleTextAttributes, val onClick: (() -> Unit)?)

  var icon: Icon? = null
    private set
  val runs: MutableList<Run> = mutableListOf()

  fun setIcon(icon: Icon?) { this.icon = icon }

  fun append(text: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES, onClick: (() -> Unit)? = null) {
    runs += Run(text, attributes, onClick)
  }

  /** Clicks the link whose text is [text]. */
  fun click(text: String) = runs.first { it.text == text && it.onClick != null }.onClick!!.invoke()

  val text: String get() = runs.joinToString("") { it.text }
}

/** A row of a list segment: its text, links and actions. */
class ScaffoldCellRenderer<T> : TextRuns() {
  val actions: MutableList<Triple<Icon?, String, () -> Unit>> = mutableListOf()

  fun action(icon: Icon?, text: String, perform: () -> Unit) { actions += Triple(icon, text, perform) }
  fun addStandardEditAction(perform: () -> Unit) = action(null, "Edit", perform)
  fun addStandardRemoveAction(perform: () -> Unit) = action(null, "Remove", perform)
}

/** A dashboard: segments of text fragments, and segments that list the elements of a model. */
class Scaffold(build: Scaffold.() -> Unit) {
  val segments: MutableList<Any> = mutableListOf()

  class SimpleSegment {
    class TextFragment : TextRuns() {
      var toolTipText: String? = null
        private set

      fun setToolTipText(text: String?) { toolTipText = text }
    }

    val fragments: MutableList<TextFragment> = mutableListOf()

    fun textFragment(fill: (TextFragment) -> Unit): TextFragment = TextFragment().also { fill(it); fragments += it }
  }

  class SegmentWithElements<T>(val model: DefaultListModel<T>) {
    val fragments: MutableList<SimpleSegment.TextFragment> = mutableListOf()
    var copyDataProvider: ((T) -> String?)? = null
    var cellRenderer: (ScaffoldCellRenderer<T>.(T) -> Unit)? = null

    fun textFragment(fill: (SimpleSegment.TextFragment) -> Unit): SimpleSegment.TextFragment =
      SimpleSegment.TextFragment().also { fill(it); fragments += it }

    /** Each element of the model as its renderer shows it. */
    fun rows(): List<ScaffoldCellRenderer<T>> =
      (0 until model.size()).map { i -> ScaffoldCellRenderer<T>().also { r -> cellRenderer?.invoke(r, model.get(i)) } }
  }

  init {
    build()
  }

  fun segment(fill: (SimpleSegment) -> Unit): SimpleSegment = SimpleSegment().also { fill(it); segments += it }

  fun <T> segment(model: DefaultListModel<T>, fill: (SegmentWithElements<T>) -> Unit): SegmentWithElements<T> =
    SegmentWithElements(model).also { fill(it); segments += it }

  /** Segments shown in a scrolling part below the others. */
  fun scrollableSegment(fill: (Scaffold) -> Unit) = fill(this)

  /** What the dashboard shows, one line per fragment and row. */
  fun render(): String = segments.flatMap { s ->
    when (s) {
      is SimpleSegment -> s.fragments.map { it.text }
      is SegmentWithElements<*> -> s.fragments.map { it.text } + s.rows().map { "  " + it.text }
      else -> emptyList()
    }
  }.joinToString("\n")
}
