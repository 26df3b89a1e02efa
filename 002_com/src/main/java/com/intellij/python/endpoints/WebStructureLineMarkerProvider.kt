/*
 * Supplies gutter markers for web endpoints, producing them only in the slow pass. Each element in
 * the batch that resolves to at least one web application context gets markers from every
 * available builder, each builder capped at MAX_LINE_MARKERS_PER_BUILDER. The markers for that
 * element are then merged and added to the result.
 */
package com.intellij.python.endpoints

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor
import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo
import com.intellij.psi.PsiElement
import javax.swing.Icon

class WebStructureLineMarkerProvider : LineMarkerProviderDescriptor() {
  override fun getIcon(): Icon = PythonEndpointsIcons.WebStructure.GutterActions

  override fun getName(): String = PyEndpointsBundle.message("web.structure.line.marker.name")

  /**
   * Returning null here leaves all marker creation to collectSlowLineMarkers, since resolving
   * contexts is too costly for the fast pass.
   */
  override fun getLineMarkerInfo(element: PsiElement): Nothing? = null

  override fun collectSlowLineMarkers(elements: MutableList<out PsiElement>, result: MutableCollection<in LineMarkerInfo<*>>) {
    // The project and the path-element check are taken from the first element only, so one file's
    // elements are expected per call; an empty batch yields nothing.
    val firstElement = elements.firstOrNull() ?: return
    val project = firstElement.project
    val projectWebStructure = getProjectWebStructure(project) ?: return

    if (!projectWebStructure.hasPathElements(firstElement.containingFile)) return

    val availableBuilders = WebStructureMultiLineMarkerInfoBuilder.getAvailableBuilders(project)

    for (sourceElement in elements) {
      val contexts = projectWebStructure.resolveWebApplicationContexts(sourceElement)
      if (contexts.isEmpty()) continue

      // With two builders returning 15 and 3 markers, take keeps 10 + 3 = 13 for this anchor.
      val anchor = getGutterActionsAnchor(sourceElement)
      val lineMarkers = availableBuilders
        .flatMap {
          it.build(anchor, contexts).take(MAX_LINE_MARKERS_PER_BUILDER)
        }
      // The merge limit is one above the per-builder cap, so here it is 11.
      val mergedLineMarkers = MergeableLineMarkerInfo.merge(lineMarkers.toMutableList(), MAX_LINE_MARKERS_PER_BUILDER + 1)

      result.addAll(mergedLineMarkers)
    }
  }

  companion object {
    /**
     * Applied separately to each builder, so one anchor can collect more than this many markers in
     * total.
     */
    const val MAX_LINE_MARKERS_PER_BUILDER = 10
  }
}
