// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.psi.types

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface PyType {
  val name: String?
}

interface PyClassLikeType : PyType

interface PyClassType : PyClassLikeType {
  val pyClass: com.jetbrains.python.psi.PyClass
  val isDefinition: Boolean
}

class PyClassTypeImpl(override val pyClass: com.jetbrains.python.psi.PyClass, override val isDefinition: Boolean) : PyClassType {
  override val name: String? get() = pyClass.name
  override fun toString(): String = "PyClassType(${pyClass.qualifiedName}${if (isDefinition) ", definition" else ""})"
}

/** Answers the type of a reference target (extension point `Pythonid.typeProvider`); null when it has no answer. */
interface PyTypeProvider {
  fun getReferenceType(referenceTarget: PsiElement, context: TypeEvalContext, anchor: PsiElement?): Ref<PyType>?
}

abstract class PyTypeProviderBase : PyTypeProvider {
  override fun getReferenceType(referenceTarget: PsiElement, context: TypeEvalContext, anchor: PsiElement?): Ref<PyType>? = null
}

object PyTypeUtil {
  @JvmStatic
  fun <T> notNullToRef(value: T?): Ref<T>? = value?.let { Ref.create(it) }
}

/** What a type evaluation may look at: here only the project and the file. */
class TypeEvalContext private constructor(val project: Project?, val origin: PsiFile?) {
  class Key

  /** The stand-in infers no types. */
  fun getType(element: PsiElement): PyType? = null

  companion object {
    @JvmStatic
    fun codeAnalysis(project: Project, origin: PsiFile?): TypeEvalContext = TypeEvalContext(project, origin)
  }
}
