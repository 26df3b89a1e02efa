// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.projectRoots

import java.io.File

open class SdkType(val name: String)
interface SdkAdditionalData

/** An interpreter: [homePath] is its executable. */
open class Sdk(val name: String, val homePath: String?, val sdkType: SdkType, private val additionalData: SdkAdditionalData? = null) {
  open fun getSdkAdditionalData(): SdkAdditionalData? = additionalData
  override fun toString(): String = "Sdk($name, $homePath)"

  companion object {
    /** The interpreter a new module gets: `host.python`, else /usr/bin/python3 where it exists, else python3. */
    @JvmStatic
    fun default(): Sdk {
      val path = System.getProperty("host.python") ?: "/usr/bin/python3".takeIf { File(it).canExecute() } ?: "python3"
      return Sdk("Python", path, com.jetbrains.python.sdk.PythonSdkType.getInstance())
    }
  }
}
