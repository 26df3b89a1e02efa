/*
 * Declares an extension point for builders of endpoint gutter markers; getAvailableBuilders
 * returns the registered builders whose isAvailable accepts the project, and each build call
 * yields its markers as a lazy sequence.
 */
package com.intellij.python.endpoints

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** Builds the gutter markers of one kind for an endpoint element, from its web application contexts. */
interface WebStructureMultiLineMarkerInfoBuilder {
  fun build(anchor: PsiElement, webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>): Sequence<WebStructureLineMarkerInfo>

  /**
   * Defaults to true, so a builder is offered for every project unless it overrides this.
   */
  fun isAvailable(project: Project): Boolean = true

  companion object {
    private val EP_NAME: ExtensionPointName<WebStructureMultiLineMarkerInfoBuilder> =
      ExtensionPointName.create("com.intellij.python.endpoints.webStructureLineMarkerBuilder")

    fun getAvailableBuilders(project: Project): List<WebStructureMultiLineMarkerInfoBuilder> =
      EP_NAME.extensionList.filter { it.isAvailable(project) }
  }
}
