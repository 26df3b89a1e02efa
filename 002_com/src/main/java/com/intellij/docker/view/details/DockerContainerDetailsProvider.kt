/*
 * Chooses which detail tabs a container runtime gets and where each sits: a log tab, a dashboard
 * tab and, only for a deploying runtime that needs attaching, an attach tab. The log-first
 * advanced setting and the presence of a deploying runtime together shift the tab indices.
 */
package com.intellij.docker.view.details

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerDeployedContainerRuntime
import com.intellij.docker.runtimes.DockerDeployingDeploymentRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.openapi.options.advanced.AdvancedSettings

class DockerContainerDetailsProvider(private val runtime : DockerApplicationRuntime) : DockerRuntimeDetailsProvider {
  override val tabsHelpId : String = "Docker.interacting-with-containers"

  override fun provideTabsForTabManager(tabManager : DockerTabManager) : List<DockerDetailsTab<*>> {
    val deployedRuntime = runtime as? DockerDeployedContainerRuntime
    val deployingRuntime : DockerDeployingDeploymentRuntime? = deployedRuntime?.deployingRuntime
    val logIsFirstTab = AdvancedSettings.getBoolean("docker.container.log.is.first.tab")
    // With a deploying runtime and log-first on, log is 1, dashboard 2 and attach 3; with neither,
    // dashboard is 0 and log 1.
    val logTabIndex = (if (deployingRuntime != null) 1 else 0) + (if (logIsFirstTab) 0 else 1)
    val dashboardTabIndex = (if (logIsFirstTab) 1 else 0) + (if (deployingRuntime != null) 1 else 0)
    return buildList {
      // The flag passed here is false only when a deploying runtime needs attaching, which is also
      // the case that adds the attach tab below.
      add(DockerContainerLogTab(tabManager, runtime,
                                deployingRuntime == null || !deployingRuntime.isAttachToContainerNeeded,
                                logTabIndex))
      add(DockerContainerDashboardTab(tabManager, runtime, dashboardTabIndex))
      // The attach tab goes right after the dashboard.
      if (deployingRuntime?.isAttachToContainerNeeded == true) add(DockerAttachToContainerTab(tabManager, runtime as DockerContainerRuntime, dashboardTabIndex + 1))
    }
  }
}
