// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.packaging

import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.PyPackage

object PyPackageUtil {
  /** The interpreter's installed distributions, read with importlib.metadata. */
  @JvmStatic
  fun refreshAndGetPackagesModally(sdk: Sdk): List<PyPackage> {
    val script = "import importlib.metadata as m\nfor d in m.distributions(): print(d.metadata['Name'], d.version)"
    val process = runCatching { ProcessBuilder(sdk.homePath ?: return emptyList(), "-c", script).start() }.getOrNull() ?: return emptyList()
    val lines = process.inputStream.bufferedReader().readLines()
    process.waitFor()
    return lines.mapNotNull { line -> line.split(' ').takeIf { it.size == 2 }?.let { PyPackage(it[0], it[1]) } }
  }
}
