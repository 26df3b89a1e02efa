/*
 * Notebook indexing runs only in PyCharm or DataSpell, and only while the jupyter.index.enabled
 * registry flag is on.
 */
package com.intellij.jupyter.py.index

import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils

object JupyterIndexRegistry {
  fun isEnabled(): Boolean = (PlatformUtils.isPyCharm() || PlatformUtils.isDataSpell()) && Registry.`is`("jupyter.index.enabled")
}
