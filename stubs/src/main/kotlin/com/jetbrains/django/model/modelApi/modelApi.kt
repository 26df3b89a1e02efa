// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.model.modelApi

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.util.QualifiedName
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.resolve.PyResolveImportUtil

class DjangoModelApiResult<T>(val successOrNull: T?)

/** What a module's Django settings say; read from the settings file of its Django facet. */
class DjangoModelApi private constructor(val module: Module, val settingsFile: PyFile) {
  /** The file that `ROOT_URLCONF` names. */
  val urlConfFile: PyFile?
    get() {
      val name = settingsFile.topLevelAttributes.firstOrNull { it.name == "ROOT_URLCONF" }?.findAssignedValue() as? PyStringLiteralExpression ?: return null
      return PyResolveImportUtil.resolveQualifiedName(QualifiedName.fromDottedString(name.stringValue), PyResolveImportUtil.fromModule(module))
        .firstOrNull() as? PyFile
    }

  companion object {
    @JvmStatic
    fun create(module: Module): DjangoModelApiResult<DjangoModelApi> {
      val path = DjangoFacet.getInstance(module)?.configuration?.settingsFilePath?.takeIf { it.isNotEmpty() } ?: return DjangoModelApiResult(null)
      val root = module.contentRoots.firstOrNull() ?: return DjangoModelApiResult(null)
      val file = LocalFileSystem.getInstance().findFileByPath(if (path.startsWith("/")) path else "$root/$path") ?: return DjangoModelApiResult(null)
      val settings = PsiManager.getInstance(module.project).findFile(file) as? PyFile ?: return DjangoModelApiResult(null)
      return DjangoModelApiResult(DjangoModelApi(module, settings))
    }
  }
}
