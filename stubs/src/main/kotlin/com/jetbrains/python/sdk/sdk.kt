// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkType
import com.intellij.openapi.roots.ModuleRootManager

class PythonSdkType private constructor() : SdkType("Python SDK") {
  companion object {
    private val instance = PythonSdkType()
    @JvmStatic
    fun getInstance(): PythonSdkType = instance
  }
}

object PythonSdkUtil {
  @JvmStatic
  fun findPythonSdk(module: Module?): Sdk? = module?.let { ModuleRootManager.getInstance(it).sdk }?.takeIf { it.sdkType is PythonSdkType }
}
