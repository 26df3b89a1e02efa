/*
 * Tells the module's FacetManager that the facet in the Ref changed; the Ref is read at call time,
 * inside DjangoFacetSetup's write action.
 */
package com.intellij.python.django.model

import com.intellij.facet.FacetManager
import com.intellij.openapi.module.Module
import com.jetbrains.django.facet.DjangoFacet
import kotlin.jvm.internal.Ref

internal class FacetChangedLambda(private val module: Module, private val facet: Ref.ObjectRef<DjangoFacet>) : () -> Unit {
  override fun invoke() {
    FacetManager.getInstance(module).facetConfigurationChanged(facet.element)
  }
}
