// Stand-in for the host (microservices plug-in): called members only.
package com.intellij.microservices.endpoints

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.psi.search.GlobalSearchScope

/** The files of a module that its endpoints are looked for in. */
class ModuleEndpointsFilter(val module: Module, fromTests: Boolean, fromLibraries: Boolean) {
  val transitiveSearchScope: GlobalSearchScope get() = module.moduleContentScope
}

/** How the Endpoints tool window groups and filters a project's endpoints. */
interface EndpointsProjectModel {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<EndpointsProjectModel> = ExtensionPointName.create("com.intellij.microservices.endpointsProjectModel")
  }
}
