// Stand-in for the host (Django plug-in): called members only.
package com.intellij.python.django.pluginJava.util

import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.vfs.VirtualFile

object ModuleUtil {
  @JvmStatic
  fun getFirstContentRoot(model: ModifiableRootModel): VirtualFile = model.contentRoots.first()
}
