/*
 * Declares the Python interpreter lookups that the Jupyter connection code needs, supplied through
 * an extension point. getInstance returns the first registered extension, so it throws when no
 * plug-in registers one.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkType

/** The Python interpreters as the Jupyter connection layer sees them; the Python plug-in supplies it. */
interface MinimalPythonSdkUtil {
  fun getAllSdks(): List<Sdk>
  fun pythonSdkOf(project: Project): Sdk?
  fun pythonSdkOf(module: Module): Sdk?
  fun isRemote(sdk: Sdk): Boolean
  fun sdkSeemsValid(sdk: Sdk): Boolean
  fun findSdkByPath(sdks: List<Sdk>, path: String?): Sdk?
  fun findSdkByPath(path: String?): Sdk?
  fun findSdkByKey(sdkName: String): Sdk?
  fun getPythonSdkType(): SdkType?

  companion object {
    private val EP = ExtensionPointName<MinimalPythonSdkUtil>("org.jetbrains.plugins.notebooks.minimalPythonSdkUtil")

    // When several implementations are registered, only the first in extension order is used.
    @JvmStatic
    fun getInstance(): MinimalPythonSdkUtil = EP.extensionList.first()
  }
}
