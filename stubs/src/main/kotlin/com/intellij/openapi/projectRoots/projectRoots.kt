// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.projectRoots

interface SdkTypeId {
  val name: String
}

interface SdkAdditionalData

/** An interpreter or JDK at [homePath]. */
open class Sdk(val name: String, val homePath: String?, val sdkType: SdkTypeId, private val additionalData: SdkAdditionalData? = null) {
  open fun getSdkAdditionalData(): SdkAdditionalData? = additionalData
  override fun toString(): String = "Sdk($name, $homePath)"
}

/** A kind of SDK. */
abstract class SdkType(override val name: String) : SdkTypeId
