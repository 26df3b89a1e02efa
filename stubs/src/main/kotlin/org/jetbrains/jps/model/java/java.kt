// Stand-in for the host (IDE platform, project model): called members only.
package org.jetbrains.jps.model.java

import org.jetbrains.jps.model.module.JpsModuleSourceRootType

class JavaSourceRootType private constructor() : JpsModuleSourceRootType<Any> {
  companion object {
    @JvmField val SOURCE = JavaSourceRootType()
  }
}
