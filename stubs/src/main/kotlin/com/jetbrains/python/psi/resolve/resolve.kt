// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.psi.resolve

import com.intellij.openapi.module.Module
import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveResult
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyQualifiedNameOwner
import com.jetbrains.python.psi.impl.PyResolverAccess

class RatedResolveResult(override val element: PsiElement?) : ResolveResult

object QualifiedNameFinder {
  /** The dotted name of a definition, or of a module for a file. */
  @JvmStatic
  fun getQualifiedName(element: PyElement): String? = when (element) {
    is PyFile -> PyResolverAccess.qName(element)?.toString()
    is PyQualifiedNameOwner -> element.qualifiedName
    else -> null
  }
}

/** Where a name is looked up: the folders of a module's project and its interpreter. */
class PyQualifiedNameResolveContext internal constructor(val module: Module)

object PyResolveImportUtil {
  @JvmStatic
  fun fromModule(module: Module): PyQualifiedNameResolveContext = PyQualifiedNameResolveContext(module)

  /** The modules or packages (their files) that [name] stands for. */
  @JvmStatic
  fun resolveQualifiedName(name: QualifiedName, context: PyQualifiedNameResolveContext): List<PsiElement> =
    listOfNotNull(PyResolverAccess.resolveModule(context.module.project, name) as? PsiElement)
}
