// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.projectRoots

interface SdkTypeId {
  val name: String
}

/** An interpreter or JDK at [homePath]. */
class Sdk(val name: String, val homePath: String?, val sdkType: SdkTypeId)

/** A kind of SDK. */
abstract class SdkType(override val name: String) : SdkTypeId
