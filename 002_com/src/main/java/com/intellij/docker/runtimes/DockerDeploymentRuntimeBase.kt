/*
 * Builds Docker deployment runtimes that show detail tabs, and shares their tab managers through a
 * per-project identity map stored as project user data. A runtime gets its manager from
 * getTabManager, and its details provider adds the tabs. A runtime that was deploying from another
 * runtime builds its manager from that runtime's cached manager. Disposing a runtime blocks
 * further lookups, and Disposer then removes the managers it created from the map.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerCloudType
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.remoteServer.ServerType
import com.intellij.remoteServer.runtime.ServerConnection
import com.intellij.remoteServer.runtime.ServerTaskExecutor
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime.UndeploymentTaskCallback
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import com.intellij.remoteServer.util.AgentTaskExecutor
import com.intellij.remoteServer.util.CloudApplicationRuntime
import java.util.IdentityHashMap

/**
 * Wraps a lambda as a provider. helpId becomes the tabs help topic, and the lambda is called again
 * on each request.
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
 * Sets the parent and returns the receiver, so the call can be chained onto construction.
 */
fun <T : DockerRuntimeBase> T.withParent(parent: DockerParentRuntime?): T {
  setParent(parent)
  return this
}

sealed class DockerDeploymentRuntimeBase(applicationName: String, val context: DockerRuntimeContext) :
  CloudApplicationRuntime(applicationName), Disposable {

  /**
   * Volatile so that a dispose on one thread is seen by getTabManager on another.
   */
  @Volatile
  private var myIsDisposed: Boolean = false

  override fun dispose() {
    myIsDisposed = true
  }

  companion object {
    private val TAB_MANAGER_KEY = Key.create<IdentityHashMap<DockerDeploymentRuntimeBase, DockerTabManager>>("docker tab managers")
  }

  internal fun getTabManager(project: Project): DockerTabManager {
    if (myIsDisposed) {
      throw IllegalStateException("$this is already disposed")
    }

    // The lock is the single shared key object, so access to every project's map is serialized,
    // including the removal in the dispose callback.
    synchronized(TAB_MANAGER_KEY) {
      val deployingRuntime = (this as? DockerWasDeployingRuntime)?.deployingRuntime
      // The map is created on first use. Storing it back does no harm when it already exists, and
      // the lookup further down depends on it being present.
      val cache = project.getUserData(TAB_MANAGER_KEY) ?: IdentityHashMap()
      project.putUserData(TAB_MANAGER_KEY, cache)

      val manager = deployingRuntime?.let { cache[it] }

      // Reuse the tab manager of the runtime this one was deploying from, if any
      return if (deployingRuntime != null && manager != null) {
        cache.computeIfAbsent(this) {
          manager.withHelpTopicId(detailsProvider.tabsHelpId).also { t -> detailsProvider.addTabsTo(t) }
        }

      }
      else {
        // The key is the deploying runtime when there is one. So a runtime deployed from another
        // runtime that has no manager yet stores the new manager under that other runtime.
        project.getUserData(TAB_MANAGER_KEY)!!.computeIfAbsent(deployingRuntime ?: this) {
          DockerTabManager(project).withHelpTopicId(detailsProvider.tabsHelpId).also { baseManager ->
            detailsProvider.addTabsTo(baseManager)
            // Cleanup is tied to this runtime. The manager is disposed, and under the same lock
            // this runtime's entry and every entry holding that same manager instance are removed.
            Disposer.register(this@DockerDeploymentRuntimeBase) {
              baseManager.dispose()
              synchronized(TAB_MANAGER_KEY) {
                cache.remove(this@DockerDeploymentRuntimeBase)
                cache.entries.removeIf { it.value === baseManager }
              }
            }
          }
        }
      }
    }
  }

  internal abstract val detailsProvider: DockerRuntimeDetailsProvider

  val connection: ServerConnection<*> get() = deploymentModel.connection

  override fun getStatus(): DeploymentStatus? = deploymentModel.status

  /**
   * Undeploy is reported as unsupported, which matches undeploy throwing.
   */
  override fun isUndeploySupported(): Boolean = false

  override fun undeploy(callback: UndeploymentTaskCallback) {
    throw UnsupportedOperationException()
  }

  override fun getTaskExecutor(): ServerTaskExecutor = context.serverExecutor

  override fun getAgentTaskExecutor(): AgentTaskExecutor = context.agentExecutor

  override fun getCloudType(): ServerType<*> = DockerCloudType.getInstance()

}
