// Stand-in for the host (notebooks plug-in, usage statistics): called members only.
package org.jetbrains.plugins.notebooks.fus

/** Usage statistics; this host records none. */
object JupyterFeaturesCollector {
  @JvmStatic
  fun onLinkToCellInError() {}
}
