/*
 * Wraps a Django admin class as a navigable structure component, and styles it as unregistered
 * when it registers no models.
 */
package com.intellij.python.django.structure.data.components

import com.intellij.python.django.structure.data.NavigatableDjangoComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.django.model.applications.DjangoApplicationModel
import com.jetbrains.django.model.modelApi.DjangoAdminClass
import com.jetbrains.django.ui.DjangoBundle

class DjangoAdminComponent(
  val djangoAdminClass: DjangoAdminClass,
  applicationModel: DjangoApplicationModel,
) : NavigatableDjangoComponent(
  descriptor = DjangoAdminComponentDescriptor,
  psiElement = djangoAdminClass.adminClass,
  applicationModel = applicationModel,
) {

  /**
   * Evaluated once on first access, so later changes to the registered models are not reflected;
   * an admin with registered models gets no tooltip.
   */
  override val tooltip: String? by lazy {
    when {
      djangoAdminClass.registeredModelReferences.isEmpty() -> {
        DjangoBundle.message("django.structure.component.admin.tooltip.not.registered")
      }
      else -> null
    }
  }

  /**
   * Admins with no registered models are greyed out; registered ones keep the parent's styling.
   */
  override val displayNameTextAttributes: SimpleTextAttributes by lazy {
    when {
      djangoAdminClass.registeredModelReferences.isEmpty() -> {
        SimpleTextAttributes.GRAY_ATTRIBUTES
      }
      else ->
        super.displayNameTextAttributes
    }
  }
}
