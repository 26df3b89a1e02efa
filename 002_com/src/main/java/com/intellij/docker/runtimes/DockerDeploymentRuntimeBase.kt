package com.intellij.docker.runtimes

import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager

/**
 * Named like the interface so callers can build a provider from a lambda; tabs are built anew on
 * each call.
 */
fun DockerRuntimeDetailsProvider(helpId: String? = null,
                                 provideTabs: (DockerTabManager) -> List<DockerDetailsTab<*>>): DockerRuntimeDetailsProvider {
  return object : DockerRuntimeDetailsProvider {
    override val tabsHelpId: String? = helpId

    override fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>> {
      return provideTabs(tabManager)
    }
  }
}

internal fun DockerRuntimeDetailsProvider.addTabsTo(manager: DockerTabManager) {
  provideTabsForTabManager(manager).forEach { manager.addTab(it) }
}

/**
 * Returns the receiver with its own type T, so it can be chained right after construction.
 */
fun <T : DockerRuntimeBase> T.withParent(parent: DockerParentRuntime?): T {
  setParent(parent)
  return this
}
