/*
 * Builds the group of Django view components by scanning the Django URL index.
 * collectComponentGroup delegates to collectComponents. That method walks every index key and
 * keeps only route entries. For each indexed file offset, it resolves the view reference there to
 * one in-project function or class. The views are deduplicated, mapped to the app containing their
 * file, and kept only if that app was passed in.
 */
package com.intellij.python.django.structure.data.provider

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.ProjectScope
import com.intellij.python.django.DJANGO_URL_INDEX_ID
import com.intellij.python.django.DjangoUrlIndexEntryType
import com.intellij.python.django.getType
import com.intellij.python.django.ref.DjangoViewPsiUtils
import com.intellij.python.django.structure.data.DjangoComponentGroup
import com.intellij.python.django.structure.data.DjangoComponentType
import com.intellij.python.django.structure.data.components.DjangoViewComponent
import com.intellij.python.django.structure.data.components.DjangoViewComponentDescriptor
import com.intellij.python.django.structure.experiment.DjangoStructureGroupingAbExp
import com.intellij.python.django.structure.model.DjangoComponentGroupProvider
import com.intellij.python.endpoints.RouteOrOffset
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.ID
import com.jetbrains.django.model.applications.DjangoApplicationModel
import com.jetbrains.django.model.applications.DjangoUnnamedApplicationModelUtil
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyUtil
import com.jetbrains.python.psi.resolve.PyResolveContext
import com.jetbrains.python.psi.types.TypeEvalContext

class DjangoViewGroupProvider(private val project: Project): DjangoComponentGroupProvider<DjangoComponentGroup<DjangoViewComponent>> {
  private val indexId: ID<RouteOrOffset, RouteOrOffset> = DJANGO_URL_INDEX_ID

  /**
   * False only for the two listed experiment variants, so every other variant shows views by
   * default.
   */
  override val shouldBeDisplayedByDefault: Boolean =
    !listOf(DjangoStructureGroupingAbExp.Variant.DEFAULT_GROUP_BY_APPS_AND_THEN_BY_COMPONENTS_ONLY_MODELS,
             DjangoStructureGroupingAbExp.Variant.DEFAULT_CONTROL)
      .contains(DjangoStructureGroupingAbExp.variant)

  override val componentType: DjangoComponentType
    get() = DjangoComponentType.VIEW

  override fun collectComponentGroup(apps: List<DjangoApplicationModel>): DjangoComponentGroup<DjangoViewComponent> {
    val components = collectComponents(apps)
    return DjangoComponentGroup(DjangoViewComponentDescriptor, components)
  }

  private fun collectComponents(apps: List<DjangoApplicationModel>): List<DjangoViewComponent> {
    // File-based index access isn't available in dumb mode, so an empty list is returned instead
    // of querying.
    if (DumbService.isDumb(project)) return emptyList()
    // A set gives fast membership checks in the final app filter.
    val appsSet = apps.toSet()
    val searchScope = ProjectScope.getProjectScope(project)
    val referencedViews: MutableList<PsiElement> = mutableListOf()

    // Keys are RouteOrOffset values, and only ROUTE-typed keys are processed below.
    val routes = FileBasedIndex.getInstance().getAllKeys(indexId, project)
    for (route in routes) {
      val type = route.getType()
      if (type != DjangoUrlIndexEntryType.ROUTE) continue
      // Returning true continues to the next indexed value, and the project scope limits values to
      // project files.
      FileBasedIndex.getInstance().processValues(indexId, route, null, { file, offset -> // filter elements defined in project content
        val pyFile = PsiManager.getInstance(project).findFile(file)

        if (pyFile !is PyFile) {
          return@processValues true
        }

        val referenceExpr = DjangoViewPsiUtils.extractViewReferenceByOffset(pyFile, offset.offset)
                            ?: return@processValues true

        val context = TypeEvalContext.codeAnalysis(project, pyFile)
        val resolveContext = PyResolveContext.defaultContext(context)

        // Several top-priority targets, a target that is neither function nor class, or a target
        // outside the project all give null, so the reference is skipped.
        val resolved = PyUtil.multiResolveTopPriority(referenceExpr.getReference(resolveContext))
          .singleOrNull { it is PyFunction || it is PyClass }
          ?.takeIf { it.manager.isInProject(it) }

        if (resolved is PyClass) referencedViews.add(resolved)
        else if (resolved is PyFunction) referencedViews.add(resolved)
        true
      }, searchScope)
    }

    // toSet drops views reached from several routes, so each view yields at most one component.
    return referencedViews.toSet().mapNotNull {
      // filter views defined out of our applications
      val navigatable = it as NavigatablePsiElement

      // A view whose file lies outside every app gives null here and is dropped.
      val createdFromFile = DjangoUnnamedApplicationModelUtil.createFromFileInsideApp(navigatable.containingFile)
                            ?: return@mapNotNull null
      val app = DjangoUnnamedApplicationModelUtil.transformToApplicationModel(createdFromFile)

      if (app in appsSet) DjangoViewComponent(navigatable, app)
      else null
    }
  }
}
