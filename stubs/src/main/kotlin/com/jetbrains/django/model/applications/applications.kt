// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.model.applications

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.jetbrains.django.model.modelApi.DjangoAdminClass
import com.jetbrains.django.model.modelApi.DjangoModelClass
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.types.TypeEvalContext

/** A Django application: a package with its models and admins. */
abstract class DjangoApplicationModel(val root: PsiDirectory) {
  /** The classes of models.py that derive from django.db.models.Model. */
  fun getModelClasses(context: TypeEvalContext?): List<DjangoModelClass> =
    classesOf("models.py").filter { it.superClassNames.any { n -> n in MODEL_BASES } }.map { DjangoModelClass(it) }

  /** The classes of admin.py that derive from ModelAdmin, with the models they are registered for. */
  fun getAdminClasses(context: TypeEvalContext?): List<DjangoAdminClass> =
    classesOf("admin.py").filter { it.superClassNames.any { n -> n in ADMIN_BASES } }.map { DjangoAdminClass(it) }

  private fun classesOf(fileName: String) = (root.findFile(fileName) as? PyFile)?.topLevelClasses.orEmpty().filterIsInstance<com.jetbrains.python.psi.impl.PyClassImpl>()

  companion object {
    private val MODEL_BASES = setOf("django.db.models.Model", "django.db.models.base.Model")
    private val ADMIN_BASES = setOf("django.contrib.admin.ModelAdmin", "django.contrib.admin.options.ModelAdmin")
  }
}

/** An application known by its folder only. */
class DjangoUnnamedApplicationModel(root: PsiDirectory) : DjangoApplicationModel(root) {
  override fun equals(other: Any?): Boolean = other is DjangoUnnamedApplicationModel && other.root == root
  override fun hashCode(): Int = root.hashCode()
  override fun toString(): String = "DjangoApp(${root.name})"
}

object DjangoUnnamedApplicationModelUtil {
  /** The application whose folder (one with apps.py or models.py) holds [file]. */
  @JvmStatic
  fun createFromFileInsideApp(file: PsiFile?): DjangoUnnamedApplicationModel? {
    var dir = file?.containingDirectory
    while (dir != null) {
      if (dir.findFile("apps.py") != null || dir.findFile("models.py") != null) return DjangoUnnamedApplicationModel(dir)
      dir = dir.parent as? PsiDirectory
    }
    return null
  }

  @JvmStatic
  fun transformToApplicationModel(model: DjangoUnnamedApplicationModel): DjangoApplicationModel = model

  /** The names on the way from [appRoot] down to [file], e.g. `["blog", "urls.py"]`; null when the file is not below it. */
  @JvmStatic
  fun evaluateRelativePathFromAppRoot(file: PsiFile, appRoot: VirtualFile): List<String>? =
    com.jetbrains.django.util.VirtualFileUtil.getRelativePath(appRoot, file.virtualFile)?.split('/')
}
