// Stand-in for the host (Python plug-in, packaging): called members only. Asks the interpreter
// itself: installed versions through importlib.metadata, installs through pip.
package com.jetbrains.python.packaging

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.PyPackage
import com.jetbrains.python.sdk.PySdkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A package version such as 6.4.12. */
class PyPackageVersion(private val text: String) {
  private val major: Int get() = text.substringBefore('.').toIntOrNull() ?: 0

  fun isOrGreaterThan(major: Int): Boolean = this.major >= major
  fun lessThan(major: Int): Boolean = this.major < major
  fun toCompactString(): String = text
}

object PyPackageInstallUtils {
  /** The installed version of [name] in [sdk], or null when it is not installed. */
  fun getPackageVersion(project: Project, sdk: Sdk, name: String): PyPackageVersion? {
    val code = "import importlib.metadata as m\ntry: print(m.version('$name'))\nexcept m.PackageNotFoundError: pass"
    val output = PySdkUtil.getProcessOutput(null, arrayOf(sdk.homePath, "-c", code), 30000)
    return output.stdout.trim().takeIf { output.exitCode == 0 && it.isNotEmpty() }?.let { PyPackageVersion(it) }
  }

  suspend fun installPackage(project: Project, sdk: Sdk, name: String, versionSpec: String? = null): Result<Unit> =
    pip(sdk, "install", name + (versionSpec ?: ""))

  suspend fun upgradePackage(project: Project, sdk: Sdk, name: String, versionSpec: String? = null): Result<Unit> =
    pip(sdk, "install", "--upgrade", name + (versionSpec ?: ""))

  private suspend fun pip(sdk: Sdk, vararg args: String): Result<Unit> = withContext(Dispatchers.IO) {
    val output = PySdkUtil.getProcessOutput(null, arrayOf(sdk.homePath, "-m", "pip", *args), 600000)
    if (output.exitCode == 0) Result.success(Unit) else Result.failure(RuntimeException("pip ${args.joinToString(" ")}: ${output.stderr.trim()}"))
  }

  /** Asks the user whether to install [packageName]; this host has no one to ask, so the answer is no. */
  @JvmStatic
  fun confirmInstall(project: Project, packageName: String): Boolean = false

}

object PyPackageUtil {
  /** The interpreter's installed distributions, read with importlib.metadata. */
  @JvmStatic
  fun refreshAndGetPackagesModally(sdk: Sdk): List<PyPackage> {
    val script = "import importlib.metadata as m\nfor d in m.distributions(): print(d.metadata['Name'], d.version)"
    val home = sdk.homePath ?: return emptyList()
    val output = runCatching { PySdkUtil.getProcessOutput(null, arrayOf(home, "-c", script), 600000) }.getOrNull() ?: return emptyList()
    return output.stdout.lines().mapNotNull { line -> line.split(' ').takeIf { it.size == 2 }?.let { PyPackage(it[0], it[1]) } }
  }

}
