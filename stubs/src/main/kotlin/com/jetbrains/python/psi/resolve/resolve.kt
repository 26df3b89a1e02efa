// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.psi.resolve

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.types.TypeEvalContext

/** Where names are looked up: the module's source and content roots, then its libraries. */
class PyQualifiedNameResolveContext(val module: Module) {
  val roots: List<VirtualFile>
    get() = ModuleRootManager.getInstance(module).let { it.getSourceRoots(false) + it.contentRoots + it.libraryRoots }.distinct()
}

object PyResolveImportUtil {
  @JvmStatic
  fun fromModule(module: Module): PyQualifiedNameResolveContext = PyQualifiedNameResolveContext(module)

  /** Packages (directories) and modules (`.py` files) of that dotted name, root by root. */
  @JvmStatic
  fun resolveQualifiedName(name: QualifiedName, context: PyQualifiedNameResolveContext): List<PsiElement> {
    val manager = PsiManager.getInstance(context.module.project)
    val path = name.components.joinToString("/")
    return context.roots.flatMap { root ->
      listOfNotNull(
        root.findFileByRelativePath(path)?.takeIf { it.isDirectory }?.let { manager.findDirectory(it) },
        root.findFileByRelativePath("$path.py")?.let { manager.findFile(it) },
      )
    }
  }
}

class PyResolveContext private constructor(val typeEvalContext: TypeEvalContext) {
  companion object {
    @JvmStatic
    fun defaultContext(context: TypeEvalContext): PyResolveContext = PyResolveContext(context)
  }
}
