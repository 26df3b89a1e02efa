/*
 * Gathers admin classes from the given Django applications into one admin section group, keeping
 * for each app only those defined in that app and wrapping each with its owning app.
 */
package com.intellij.python.django.structure.data.provider

import com.intellij.openapi.project.Project
import com.intellij.python.django.structure.data.DjangoComponentGroup
import com.intellij.python.django.structure.data.DjangoComponentType
import com.intellij.python.django.structure.data.components.DjangoAdminComponent
import com.intellij.python.django.structure.data.components.DjangoAdminComponentDescriptor
import com.intellij.python.django.structure.model.DjangoComponentGroupProvider
import com.jetbrains.django.model.applications.DjangoApplicationModel
import com.jetbrains.django.model.applications.DjangoUnnamedApplicationModel
import com.jetbrains.python.psi.types.TypeEvalContext

class DjangoAdminGroupProvider(private val project: Project) :
  DjangoComponentGroupProvider<DjangoComponentGroup<DjangoAdminComponent>> {
  override val shouldBeDisplayedByDefault: Boolean = true
  override val componentType: DjangoComponentType = DjangoComponentType.ADMIN

  override fun collectComponentGroup(apps: List<DjangoApplicationModel>): DjangoComponentGroup<DjangoAdminComponent> {
    // Built once per collection and reused for every app's lookup.
    val context = TypeEvalContext.codeAnalysis(project, null)
    // Results keep app order, then class order within each app, and an empty app list yields a
    // group with no components. Each app must be a DjangoUnnamedApplicationModel for the cast in
    // the filter to succeed.
    val components = apps.flatMap { app ->
      app.getAdminClasses(context)
        .filter { it.isDefinedInApplication(app as DjangoUnnamedApplicationModel) }
        .map { DjangoAdminComponent(it, app) }
    }
    return DjangoComponentGroup(DjangoAdminComponentDescriptor, components)
  }
}
