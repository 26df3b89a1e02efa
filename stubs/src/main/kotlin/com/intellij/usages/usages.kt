// Stand-in for the host (IDE platform, usage view): called members only.
package com.intellij.usages

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Factory
import com.intellij.openapi.progress.ProgressManager
import com.intellij.util.Processor
import standin.host.HostLog

/** A piece of a usage's text with its look. */
class TextChunk(val attributes: Any?, val text: String) {
  override fun toString(): String = text
}

/** One found occurrence. */
interface Usage {
  fun getPlainText(): String
  fun getText(): Array<TextChunk>
  fun navigate(requestFocus: Boolean)
}

/** What was searched for. */
interface UsageTarget

/** Finds usages and hands each to the processor. */
fun interface UsageSearcher {
  fun generate(processor: Processor<Usage>)
}

class UsageViewPresentation {
  var tabText: String? = null
  var isUsageTypeFilteringAvailable: Boolean = true
}

/** How a search shows its progress and its end. */
class FindUsagesProcessPresentation(usageViewPresentation: UsageViewPresentation)

/** The usage view that a search fills: its usages, as they came. */
class UsageView(targets: List<UsageTarget>) {
  val usages: MutableList<Usage> = java.util.Collections.synchronizedList(mutableListOf())
}

/** Runs searches and shows their usages; the stand-in runs each search to its end on the calling thread. */
class UsageViewManager private constructor(val project: Project) {
  interface UsageViewStateListener {
    fun usageViewCreated(view: UsageView) {}
    fun findingUsagesFinished(view: UsageView?) {}
  }

  /** The view of the last search. */
  var selectedUsageView: UsageView? = null
    private set

  fun searchAndShowUsages(targets: Array<UsageTarget>, searcherFactory: Factory<UsageSearcher>,
                          processPresentation: FindUsagesProcessPresentation, presentation: UsageViewPresentation,
                          listener: UsageViewStateListener?): UsageView {
    val view = UsageView(targets.toList())
    selectedUsageView = view
    listener?.usageViewCreated(view)
    ProgressManager.getInstance().runProcess(com.intellij.openapi.wm.ex.ProgressIndicatorEx()) {
      searcherFactory.create().generate(Processor { usage ->
        view.usages += usage
        HostLog.event("usage found: ${usage.getPlainText()}")
        true
      })
    }
    HostLog.event("usages shown: ${view.usages.size}")
    listener?.findingUsagesFinished(view)
    return view
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<UsageViewManager>("UsageViewManager")
    @JvmStatic
    fun getInstance(project: Project): UsageViewManager =
      project.getUserData(KEY) ?: UsageViewManager(project).also { project.putUserData(KEY, it) }
  }
}
