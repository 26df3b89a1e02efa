package com.intellij.python.django.structure.data

import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.django.model.applications.DjangoApplicationModel
import javax.swing.Icon

/** The kinds of components the Django Structure view groups. */
enum class DjangoComponentType { ADMIN, MODEL, VIEW }

/**
 * What a section of the Django Structure view shows: its label, the text of an empty section,
 * its icon, the id of its context menu group, and the kind of component it holds.
 */
open class DjangoComponentDescriptor(
  val sectionName: String,
  val emptyGroupText: String,
  val simpleViewIcon: Icon?,
  val actionGroupName: String,
  val componentType: DjangoComponentType,
)

/** A node of the Django Structure view. */
interface DjangoComponent {
  val descriptor: DjangoComponentDescriptor
}

/** A component backed by a PSI element of an application: shown by its name, it navigates there. */
open class NavigatableDjangoComponent(
  override val descriptor: DjangoComponentDescriptor,
  val psiElement: NavigatablePsiElement,
  open val applicationModel: DjangoApplicationModel,
) : DjangoComponent {
  open val tooltip: String? = null

  open val displayNameTextAttributes: SimpleTextAttributes
    get() = SimpleTextAttributes.REGULAR_ATTRIBUTES

  val displayName: String? get() = (psiElement as? PsiNamedElement)?.name

  fun navigate(requestFocus: Boolean) = psiElement.navigate(requestFocus)
}
