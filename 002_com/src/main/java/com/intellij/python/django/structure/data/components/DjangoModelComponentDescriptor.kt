/*
 * Supplies the fixed label, empty-group text, icon, context-menu action group and type for the
 * models section.
 */
package com.intellij.python.django.structure.data.components

import com.intellij.icons.AllIcons
import com.intellij.python.django.structure.data.DjangoComponentDescriptor
import com.intellij.python.django.structure.data.DjangoComponentType
import com.jetbrains.django.ui.DjangoBundle

/**
 * A singleton object, passed by DjangoModelGroupProvider as the descriptor of the group it builds.
 */
object DjangoModelComponentDescriptor : DjangoComponentDescriptor(
  sectionName = DjangoBundle.message("django.structure.component.models.label"),
  emptyGroupText = DjangoBundle.message("django.structure.component.models.empty.group"),
  simpleViewIcon = AllIcons.Expui.Nodes.DataTables,
  actionGroupName = "Django.Structure.ContextMenu.Model",
  componentType = DjangoComponentType.MODEL,
)
