/*
 * Collects model classes across the given Django applications into the models section group,
 * keeping only classes defined in the app that reports them and pairing each with that app.
 */
package com.intellij.python.django.structure.data.provider

import com.intellij.openapi.project.Project
import com.intellij.python.django.structure.data.DjangoComponentGroup
import com.intellij.python.django.structure.data.DjangoComponentType
import com.intellij.python.django.structure.data.components.DjangoModelComponent
import com.intellij.python.django.structure.data.components.DjangoModelComponentDescriptor
import com.intellij.python.django.structure.model.DjangoComponentGroupProvider
import com.jetbrains.django.model.applications.DjangoApplicationModel
import com.jetbrains.django.model.applications.DjangoUnnamedApplicationModel
import com.jetbrains.python.psi.types.TypeEvalContext

class DjangoModelGroupProvider(private val project: Project) :
  DjangoComponentGroupProvider<DjangoComponentGroup<DjangoModelComponent>> {
  override val shouldBeDisplayedByDefault: Boolean = true
  override val componentType: DjangoComponentType = DjangoComponentType.MODEL

  override fun collectComponentGroup(apps: List<DjangoApplicationModel>): DjangoComponentGroup<DjangoModelComponent> {
    // One code-analysis context, created per call, serves every app's model lookup.
    val context = TypeEvalContext.codeAnalysis(project, null)
    // Output order follows the app list, then each app's model order, and no apps gives an empty
    // group. The filter casts each app to DjangoUnnamedApplicationModel, which throws for any
    // other type.
    val components = apps.flatMap { app ->
      app.getModelClasses(context)
        .filter { it.isDefinedInApplication(app as DjangoUnnamedApplicationModel) }
        .map { DjangoModelComponent(it, app) }
    }
    return DjangoComponentGroup(DjangoModelComponentDescriptor, components)
  }
}
