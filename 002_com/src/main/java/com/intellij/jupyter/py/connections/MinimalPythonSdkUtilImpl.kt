/*
 * Implements the notebook-side MinimalPythonSdkUtil interface with no logic of its own. Each
 * method forwards to PythonSdkUtil, to the pythonSdk and sdkSeemsValid extensions, or to
 * PythonSdkType.
 */
package com.intellij.jupyter.py.connections

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkType
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.sdk.sdkSeemsValid
import org.jetbrains.plugins.notebooks.jupyter.connections.MinimalPythonSdkUtil

class MinimalPythonSdkUtilImpl : MinimalPythonSdkUtil {
  override fun getAllSdks(): List<Sdk> = PythonSdkUtil.getAllSdks()
  /**
   * The project and module lookups return null when no Python SDK is found for them.
   */
  override fun pythonSdkOf(project: Project): Sdk? = project.pythonSdk
  override fun pythonSdkOf(module: Module): Sdk? = module.pythonSdk
  override fun isRemote(sdk: Sdk) = PythonSdkUtil.isRemote(sdk)
  override fun sdkSeemsValid(sdk: Sdk) = sdk.sdkSeemsValid
  /**
   * Both overloads pass a null path straight through to PythonSdkUtil.
   */
  override fun findSdkByPath(sdks: List<Sdk>, path: String?): Sdk? = PythonSdkUtil.findSdkByPath(sdks, path)
  override fun findSdkByPath(path: String?): Sdk? = PythonSdkUtil.findSdkByPath(path)
  override fun findSdkByKey(sdkName: String): Sdk? = PythonSdkUtil.findSdkByKey(sdkName)
  override fun getPythonSdkType(): SdkType? = PythonSdkType.getInstance()
}
