/*
 * Wraps a Django model class as a navigatable structure component, passing the model descriptor,
 * the model's Python class as navigation target, and its application.
 */
package com.intellij.python.django.structure.data.components

import com.intellij.python.django.structure.data.NavigatableDjangoComponent
import com.jetbrains.django.model.applications.DjangoApplicationModel
import com.jetbrains.django.model.modelApi.DjangoModelClass

class DjangoModelComponent(
  val djangoModelClass: DjangoModelClass,
  override val applicationModel: DjangoApplicationModel,
) : NavigatableDjangoComponent(
  DjangoModelComponentDescriptor,
  djangoModelClass.pyClass,
  applicationModel,
)
