/*
 * Resolves a service name to the compose runtime's existing service, or else builds a new service
 * runtime from the compose data, parented to that runtime.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.agent.util.DockerComposeData
import com.intellij.docker.ui.utils.asNlsSafe
import java.io.File

internal class ComposeServiceResolver(
  private val composeRuntime: ComposeApplicationRuntime,
  private val composeData: DockerComposeData,
  private val firstFile: File,
  private val runtimesCache: DockerRuntimesCache
) : (String) -> ComposeServiceRuntime {
  override fun invoke(service: String): ComposeServiceRuntime {
    return composeRuntime.findService(service)
           ?: ComposeServiceRuntime(
             this@ComposeServiceResolver.composeRuntime.context,
             asNlsSafe(service),
             composeData.version,
             "service:${composeData.project}:$service",
             ComposeServiceLookup(firstFile, runtimesCache)
           ).withParent(composeRuntime)
  }
}
