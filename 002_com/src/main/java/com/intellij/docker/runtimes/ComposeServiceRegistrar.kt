/*
 * Registers a service under a compose runtime at most once, building a container-less service
 * runtime parented to it and recording both in the shared parents set.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.psi.PsiFile

internal class ComposeServiceRegistrar(
  private val app2Services: MutableMap<ComposeApplicationRuntime, MutableMap<String, ComposeServiceRuntime>>,
  private val parents: MutableSet<DockerRuntimeBase>
) : (String, ComposeApplicationRuntime, PsiFile) -> Unit {
  override fun invoke(service: String, runtime: ComposeApplicationRuntime, psiFile: PsiFile) {
    // The runtime must already be a key of app2Services or this throws; the lambda runs only for a
    // new service name, so parents grows once per service.
    app2Services[runtime]!!.computeIfAbsent(service) {
      val file = psiFile.virtualFile!!.toNioPath().toFile()
      val applicationName = "${runtime.composeProjectName}:$service"

      parents += runtime

      ComposeServiceRuntime.WithoutContainers(
        runtime.context,
        asNlsSafe(service),
        applicationName,
        file,
        ComposeFileLookup(psiFile),
      )
        .withParent(runtime)
        .also {
          parents += it
        }
    }
  }
}
