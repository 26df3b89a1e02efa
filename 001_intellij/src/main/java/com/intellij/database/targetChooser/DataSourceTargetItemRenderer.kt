/*
 * Renders each target item as its toString text through a stock Swing renderer, then paints the
 * row with the item's colour unless the row is selected.
 */
package com.intellij.database.targetChooser

import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

/** Shows a target as "data source/schema", on the data source's colour when it has one. */
class DataSourceTargetItemRenderer(private val project: Project) : ListCellRenderer<DataSourceTargetItem> {
  private val delegate = DefaultListCellRenderer()

  override fun getListCellRendererComponent(list: JList<out DataSourceTargetItem>, value: DataSourceTargetItem?, index: Int,
                                            isSelected: Boolean, cellHasFocus: Boolean): Component {
    // A null value is passed to the delegate as an empty string, so the delegate never receives
    // null.
    val component = delegate.getListCellRendererComponent(list, value?.toString() ?: "", index, isSelected, cellHasFocus)
    // Selected rows keep the delegate's selection background; a null colour leaves the default
    // background.
    if (!isSelected) value?.getColor()?.let { component.background = it }
    return component
  }
}
