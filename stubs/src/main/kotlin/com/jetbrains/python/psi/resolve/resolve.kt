// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.psi.resolve

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.ResolveResult
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyImportStatementBase
import com.jetbrains.python.psi.PyQualifiedNameOwner
import com.jetbrains.python.psi.impl.PyFileImpl
import com.jetbrains.python.psi.impl.PyResolver
import com.jetbrains.python.psi.types.TypeEvalContext

class RatedResolveResult(override val element: PsiElement?) : ResolveResult

object QualifiedNameFinder {
  /** The dotted name of a definition, or of a module for a file. */
  @JvmStatic
  fun getQualifiedName(element: PyElement): String? = when (element) {
    is PyFile -> PyResolver.qName(element.project, element.virtualFile)?.toString()
    is PyQualifiedNameOwner -> element.qualifiedName
    else -> null
  }

  /** The dotted name to import [importable] by: the module or package itself, else the module that defines it. */
  @JvmStatic
  fun findCanonicalImportPath(importable: PsiElement, foothold: PsiElement?): QualifiedName? = when (importable) {
    is com.intellij.psi.PsiDirectory -> PyResolver.qName(importable.project, importable.virtualFile)
    else -> (importable.containingFile as? PyFile)?.let { PyResolver.qName(it.project, it.virtualFile) }
  }
}

/** Where names are looked up: the module's source and content roots, then its libraries. */
class PyQualifiedNameResolveContext(val module: Module) {
  val roots: List<VirtualFile>
    get() = ModuleRootManager.getInstance(module).let { it.getSourceRoots(false) + it.contentRoots + it.libraryRoots }.distinct()
}

object PyResolveImportUtil {
  @JvmStatic
  fun fromModule(module: Module): PyQualifiedNameResolveContext = PyQualifiedNameResolveContext(module)

  /**
   * Packages (directories) and modules (`.py` files) of that dotted name, root by root; else the module
   * or package (its file) that the project's folder or the interpreter's paths hold.
   */
  @JvmStatic
  fun resolveQualifiedName(name: QualifiedName, context: PyQualifiedNameResolveContext): List<PsiElement> {
    val manager = PsiManager.getInstance(context.module.project)
    val path = name.components.joinToString("/")
    return context.roots.flatMap { root ->
      listOfNotNull(
        root.findFileByRelativePath(path)?.takeIf { it.isDirectory }?.let { manager.findDirectory(it) },
        root.findFileByRelativePath("$path.py")?.let { manager.findFile(it) },
      )
    }.ifEmpty { listOfNotNull(PyResolver.resolveModule(context.module.project, null, 0, name.components) as? PsiElement) }
  }
}

object PyResolveUtil {
  /** What [name] stands for in [file]: a top-level class or function of the file, or what an import brings in. */
  @JvmStatic
  fun resolveQualifiedNameInScope(name: QualifiedName, file: PyFile, context: TypeEvalContext?): List<PsiElement> {
    val first = name.firstComponent ?: return emptyList()
    val local = file.children.filter { (it as? com.intellij.psi.PsiNamedElement)?.name == first && it !is PyImportStatementBase }
    if (local.isNotEmpty() && name.components.size == 1) return local
    val imported = (file as? PyFileImpl)?.let { PyResolver.importedQName(it, listOf(first)) }?.toString() ?: return local
    val module = com.intellij.openapi.module.ModuleUtilCore.findModuleForPsiElement(file) ?: return emptyList()
    return resolveDottedName((listOf(imported) + name.components.drop(1)).joinToString("."), module)
  }

  /** A module or package of that dotted name, or a class or function defined in one. */
  fun resolveDottedName(dotted: String, module: Module): List<PsiElement> {
    val parts = dotted.split('.')
    val context = PyResolveImportUtil.fromModule(module)
    for (split in parts.size downTo 1) {
      var found: List<PsiElement> = PyResolveImportUtil.resolveQualifiedName(QualifiedName.fromComponents(parts.take(split)), context)
      for (member in parts.drop(split)) {
        found = found.flatMap { owner ->
          val scope = if (owner is com.intellij.psi.PsiDirectory) listOfNotNull(owner.findFile("__init__.py")) else listOf(owner)
          scope.flatMap { it.children.toList() }.filter { (it as? com.intellij.psi.PsiNamedElement)?.name == member }
        }
      }
      if (found.isNotEmpty()) return found
    }
    return emptyList()
  }
}

class PyResolveContext private constructor(val typeEvalContext: TypeEvalContext) {
  companion object {
    @JvmStatic
    fun defaultContext(context: TypeEvalContext): PyResolveContext = PyResolveContext(context)
  }
}
