// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.packaging.management

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import standin.host.HostLog

class PythonPackageSpecification(val name: String)

/** A package index; PyPI by default. */
class PyPackageRepository(val url: String) {
  fun createPackageSpecification(packageName: String): PythonPackageSpecification? =
    packageName.takeIf { it.isNotBlank() }?.let { PythonPackageSpecification(it) }
}

class PythonRepositoryManager {
  val repositories: List<PyPackageRepository> = listOf(PyPackageRepository("https://pypi.org/simple"))
}

/** Installs packages into an interpreter with pip. */
class PythonPackageManager private constructor(private val sdk: Sdk) {
  val repositoryManager: PythonRepositoryManager = PythonRepositoryManager()

  suspend fun installPackage(specification: PythonPackageSpecification): Result<Unit> = runCatching {
    val home = sdk.homePath ?: error("interpreter ${sdk.name} has no home path")
    val process = ProcessBuilder(home, "-m", "pip", "install", specification.name).inheritIO().start()
    check(process.waitFor() == 0) { "pip install ${specification.name} failed" }
    HostLog.event("package installed: ${specification.name}")
  }

  companion object {
    @JvmStatic
    fun forSdk(project: Project, sdk: Sdk): PythonPackageManager = PythonPackageManager(sdk)
  }
}
