// Stand-in for the host (notebooks plug-in, usage statistics): called members only. Usage events go
// to the host log; nothing is sent.
package org.jetbrains.plugins.notebooks.fus

enum class JupyterInstallSource { RUN_DIALOG }

object JupyterFeaturesCollector {
  fun jupyterPackageInstallResult(source: JupyterInstallSource, success: Boolean) =
    standin.host.HostLog.event("usage: jupyter package install from $source, success=$success")

  @JvmStatic
  fun onLinkToCellInError() = standin.host.HostLog.event("usage: link to cell in error")
}
