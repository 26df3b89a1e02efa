// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class KernelSpec(val name: String, val language: String)

/**
 * The kernel session of one notebook. This host runs no Jupyter server: a Python kernel is a local
 * `python3` (the `host.python.sdk` property names another) that runs each piece of code on its own.
 */
class JupyterNotebookSession(val kernelSpec: KernelSpec) {
  @Volatile
  var executionCount: Int = 0
    private set

  /** Runs [code]; [callback] gets its output (standard output, then standard error). */
  fun execute(code: String, callback: (String) -> Unit, cellIds: List<String>, silent: Boolean) {
    val count = synchronized(this) { ++executionCount }
    val output = runCatching {
      val process = ProcessBuilder(System.getProperty("host.python.sdk") ?: "python3", "-c", code).redirectErrorStream(true).start()
      val text = process.inputStream.bufferedReader().readText()
      if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
      text
    }.getOrElse { "kernel unavailable: ${it.message}" }
    if (!silent) standin.host.HostLog.event("kernel ${kernelSpec.name} ran [$count]")
    callback(output)
  }
}

/** The kernel sessions of a project's notebooks: one per notebook whose kernelspec names a language, started on first request. */
class JupyterRuntimeService private constructor() {
  private val sessions = ConcurrentHashMap<VirtualFile, JupyterNotebookSession>()

  fun getSession(file: VirtualFile): JupyterNotebookSession? {
    sessions[file]?.let { return it }
    val spec = runCatching { BackedNotebookVirtualFile.takeIfBacked(file)?.notebook?.json?.path("metadata")?.path("kernelspec") }.getOrNull()
    val language = spec?.path("language")?.asText("").orEmpty()
    if (language.isEmpty()) return null
    return sessions.computeIfAbsent(file) { JupyterNotebookSession(KernelSpec(spec!!.path("name").asText(language), language)) }
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<JupyterRuntimeService>("JupyterRuntimeService")

    @JvmStatic
    fun getInstance(project: Project): JupyterRuntimeService = synchronized(project) {
      project.getUserData(KEY) ?: JupyterRuntimeService().also { project.putUserData(KEY, it) }
    }
  }
}
