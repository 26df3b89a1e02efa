// Stand-in for the host (IDE platform, speed search): called members only.
package com.intellij.ui.speedSearch

import javax.swing.AbstractListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/** The items of [originalModel] that the speed search lets through; no text is typed here, so all of them. */
class FilteringListModel<T>(val originalModel: ListModel<T>) : AbstractListModel<T>() {
  private var visible: List<T> = emptyList()

  init {
    originalModel.addListDataListener(object : ListDataListener {
      override fun intervalAdded(e: ListDataEvent) = refilter()
      override fun intervalRemoved(e: ListDataEvent) = refilter()
      override fun contentsChanged(e: ListDataEvent) = refilter()
    })
    refilter()
  }

  private fun refilter() {
    visible = (0 until originalModel.size).map { originalModel.getElementAt(it) }
    fireContentsChanged(this, 0, maxOf(0, visible.size - 1))
  }

  override fun getSize(): Int = visible.size
  override fun getElementAt(index: Int): T = visible[index]
}

/** A list with a speed-search filter above it. */
class ListWithFilter<T> private constructor(val list: JList<T>, scrollPane: JScrollPane) : JPanel(java.awt.BorderLayout()) {
  init { add(scrollPane, java.awt.BorderLayout.CENTER) }

  companion object {
    /** Puts [list]'s model behind a [FilteringListModel]; the speed search would match [namer]'s text. */
    @JvmStatic
    fun <T> wrap(list: JList<T>, scrollPane: JScrollPane, namer: com.intellij.util.Function<in T, String?>): JComponent {
      list.model = FilteringListModel(list.model)
      return ListWithFilter(list, scrollPane)
    }
  }
}
