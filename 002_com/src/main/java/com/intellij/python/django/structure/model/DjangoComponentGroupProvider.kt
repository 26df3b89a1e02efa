package com.intellij.python.django.structure.model

import com.intellij.python.django.structure.data.DjangoComponentType
import com.jetbrains.django.model.applications.DjangoApplicationModel

/** Collects one section of the Django Structure view for the given applications. */
interface DjangoComponentGroupProvider<T> {
  /** Whether the section is shown before the user chooses. */
  val shouldBeDisplayedByDefault: Boolean
  val componentType: DjangoComponentType

  fun collectComponentGroup(apps: List<DjangoApplicationModel>): T
}
