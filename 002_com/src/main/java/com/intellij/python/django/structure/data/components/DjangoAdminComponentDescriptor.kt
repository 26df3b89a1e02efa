/*
 * Supplies the fixed section label, empty-group text, icon, context-menu action group and type for
 * the admin section.
 */
package com.intellij.python.django.structure.data.components

import com.intellij.icons.AllIcons
import com.intellij.python.django.structure.data.DjangoComponentDescriptor
import com.intellij.python.django.structure.data.DjangoComponentType
import com.jetbrains.django.ui.DjangoBundle

/**
 * A single shared instance, so the admin components and the admin group provider refer to the same
 * descriptor.
 */
object DjangoAdminComponentDescriptor : DjangoComponentDescriptor(
  sectionName = DjangoBundle.message("django.structure.component.admin.label"),
  emptyGroupText = DjangoBundle.message("django.structure.component.admin.empty.group"),
  simpleViewIcon = AllIcons.Expui.FileTypes.Properties,
  actionGroupName = "Django.Structure.ContextMenu.Admin",
  componentType = DjangoComponentType.ADMIN,
)
