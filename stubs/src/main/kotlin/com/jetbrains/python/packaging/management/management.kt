// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.packaging.management

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.packaging.PyPackageInstallUtils
import standin.host.HostLog

class PythonPackageSpecification(val name: String)

/** A package index; PyPI by default. */
class PyPackageRepository(val url: String) {
  fun createPackageSpecification(packageName: String): PythonPackageSpecification? =
    packageName.takeIf { it.isNotBlank() }?.let { PythonPackageSpecification(it) }
}

class PythonRepositoryManager {
  /**
   * Always the one PyPI index here; the plug-in's manager also lists the repositories configured
   * in the IDE.
   */
  val repositories: List<PyPackageRepository> = listOf(PyPackageRepository("https://pypi.org/simple"))
}

/** Installs packages into an interpreter with pip. */
class PythonPackageManager private constructor(private val project: Project, private val sdk: Sdk) {
  val repositoryManager: PythonRepositoryManager = PythonRepositoryManager()

  suspend fun installPackage(specification: PythonPackageSpecification): Result<Unit> =
    PyPackageInstallUtils.installPackage(project, sdk, specification.name).onSuccess { HostLog.event("package installed: ${specification.name}") }

  companion object {
    @JvmStatic
    fun forSdk(project: Project, sdk: Sdk): PythonPackageManager = PythonPackageManager(project, sdk)
  }
}
