/*
 * Wraps a view's PSI element as a Structure view node and gives every such node one shared
 * descriptor, so the views section takes its label, empty text, function icon and context menu
 * group from a single place.
 */
package com.intellij.python.django.structure.data.components

import com.intellij.icons.AllIcons
import com.intellij.psi.NavigatablePsiElement
import com.intellij.python.django.structure.data.DjangoComponentDescriptor
import com.intellij.python.django.structure.data.DjangoComponentType
import com.intellij.python.django.structure.data.NavigatableDjangoComponent
import com.jetbrains.django.model.applications.DjangoApplicationModel
import com.jetbrains.django.ui.DjangoBundle

/** A view function or class that a URL pattern of the project routes to. */
class DjangoViewComponent(
  navigatable: NavigatablePsiElement,
  applicationModel: DjangoApplicationModel,
) : NavigatableDjangoComponent(DjangoViewComponentDescriptor, navigatable, applicationModel)

/**
 * One instance serves every DjangoViewComponent; its texts are looked up from DjangoBundle once,
 * when the object is first used, and the context menu group is named by a plain string id.
 */
object DjangoViewComponentDescriptor : DjangoComponentDescriptor(
  sectionName = DjangoBundle.message("django.structure.component.views.label"),
  emptyGroupText = DjangoBundle.message("django.structure.component.views.empty.group"),
  simpleViewIcon = AllIcons.Expui.Nodes.Function,
  actionGroupName = "Django.Structure.ContextMenu.View",
  componentType = DjangoComponentType.VIEW,
)
