// Stand-in for the host (IDE platform): called members only, and the daemon's pass that asks the
// registered line marker providers of a language for the markers of a file.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.project.Project
import standin.host.HostLog
import java.util.concurrent.CopyOnWriteArrayList
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import standin.host.PluginRegistry
import java.awt.event.MouseEvent
import java.util.function.Supplier
import javax.swing.Icon

fun interface GutterIconNavigationHandler<T : PsiElement> {
  fun navigate(e: MouseEvent, elt: T)
}

/** A gutter icon on [element]'s line: tooltip, and what a click does. */
open class LineMarkerInfo<T : PsiElement>(
  element: T,
  val range: TextRange,
  val icon: Icon?,
  private val tooltipProvider: ((T) -> String)?,
  val navigationHandler: GutterIconNavigationHandler<T>?,
  val alignment: GutterIconRenderer.Alignment,
  val accessibleNameProvider: Supplier<String>,
) {
  private val elementRef = element
  val element: T? get() = elementRef.takeIf { it.isValid }
  val lineMarkerTooltip: String? get() = element?.let { tooltipProvider?.invoke(it) }
}

abstract class MergeableLineMarkerInfo<T : PsiElement>(
  element: T,
  range: TextRange,
  icon: Icon,
  tooltipProvider: (T) -> String,
  presentationProvider: ((T) -> String)?,
  navHandler: GutterIconNavigationHandler<T>?,
  alignment: GutterIconRenderer.Alignment,
  accessibleNameProvider: Supplier<String>,
) : LineMarkerInfo<T>(element, range, icon, tooltipProvider, navHandler, alignment, accessibleNameProvider) {
  abstract fun canMergeWith(info: MergeableLineMarkerInfo<*>): Boolean
  abstract fun getCommonIcon(infos: List<MergeableLineMarkerInfo<*>>): Icon

  /** Markers merged into one icon; a click offers each of them. */
  class Merged internal constructor(val infos: List<MergeableLineMarkerInfo<*>>) :
    LineMarkerInfo<PsiElement>(infos.first().element!!, infos.first().range, infos.first().getCommonIcon(infos),
                               { infos.mapNotNull { it.lineMarkerTooltip }.joinToString("\n") }, null,
                               infos.first().alignment, infos.first().accessibleNameProvider)

  companion object {
    /** Joins markers that can merge with each other, at most [maxMerged] into one. */
    @JvmStatic
    fun merge(markers: MutableList<MergeableLineMarkerInfo<*>>, maxMerged: Int): List<LineMarkerInfo<*>> {
      val groups = mutableListOf<MutableList<MergeableLineMarkerInfo<*>>>()
      for (marker in markers) {
        val group = groups.firstOrNull { g -> g.size < maxMerged && g.first().canMergeWith(marker) }
        if (group != null) group += marker else groups += mutableListOf(marker)
      }
      return groups.map { if (it.size == 1) it.single() else Merged(it) }
    }
  }
}

abstract class LineMarkerProviderDescriptor {
  abstract fun getName(): String?
  open fun getIcon(): Icon? = null
  abstract fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>?
  open fun collectSlowLineMarkers(elements: MutableList<out PsiElement>, result: MutableCollection<in LineMarkerInfo<*>>) {}
}

/** The daemon's line marker pass: every provider registered for the file's language, over all elements. */
object LineMarkersPass {
  @JvmStatic
  fun queryLineMarkers(file: PsiFile, language: String): List<LineMarkerInfo<*>> {
    val elements = mutableListOf<PsiElement>()
    fun walk(e: PsiElement) { elements += e; e.children.forEach(::walk) }
    walk(file)
    val result = mutableListOf<LineMarkerInfo<*>>()
    for (reg in PluginRegistry.extensionsOf("com.intellij.codeInsight.lineMarkerProvider").filter { it.attributes["language"] == language }) {
      val provider = PluginRegistry.instantiate(reg, file.project) as LineMarkerProviderDescriptor
      elements.mapNotNullTo(result) { provider.getLineMarkerInfo(it) }
      provider.collectSlowLineMarkers(elements, result)
    }
    return result
  }
}

/** Highlights open files; a restart highlights a file again from scratch. */
class DaemonCodeAnalyzer private constructor() {
  /** The files restarted, in order. */
  val restarted: MutableList<PsiFile> = CopyOnWriteArrayList()

  fun restart(file: PsiFile) {
    restarted += file
    HostLog.event("highlighting restarted: ${file.virtualFile?.name}")
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<DaemonCodeAnalyzer>("DaemonCodeAnalyzer")

    @JvmStatic
    fun getInstance(project: Project): DaemonCodeAnalyzer =
      synchronized(project) { project.getUserData(KEY) ?: DaemonCodeAnalyzer().also { project.putUserData(KEY, it) } }
  }
}
