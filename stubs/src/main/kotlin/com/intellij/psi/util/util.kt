// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiTreeUtil {
  @JvmStatic
  @JvmOverloads
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
    var e = if (strict) element?.parent else element
    while (e != null) {
      if (aClass.isInstance(e)) return aClass.cast(e)
      e = e.parent
    }
    return null
  }

  @JvmStatic
  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> {
    val result = mutableListOf<T>()
    if (element != null) walkChildren(element, aClass, result)
    return result
  }

  private fun <T : PsiElement> walkChildren(e: PsiElement, aClass: Class<T>, result: MutableList<T>) {
    e.children.forEach { if (aClass.isInstance(it)) result += aClass.cast(it); walkChildren(it, aClass, result) }
  }
}

inline fun <reified T : PsiElement> PsiElement.findParentOfType(strict: Boolean = true): T? =
  PsiTreeUtil.getParentOfType(this, T::class.java, strict)

/** A dotted name such as `django.db.models`. */
class QualifiedName private constructor(val components: List<String>) {
  fun append(name: String): QualifiedName = QualifiedName(components + name)
  val lastComponent: String? get() = components.lastOrNull()
  val firstComponent: String? get() = components.firstOrNull()
  fun removeLastComponent(): QualifiedName = QualifiedName(components.dropLast(1))
  override fun equals(other: Any?): Boolean = other is QualifiedName && other.components == components
  override fun hashCode(): Int = components.hashCode()
  override fun toString(): String = components.joinToString(".")

  companion object {
    @JvmStatic
    fun fromComponents(vararg components: String): QualifiedName = QualifiedName(components.toList())
    @JvmStatic
    fun fromComponents(components: Collection<String>): QualifiedName = QualifiedName(components.toList())
    @JvmStatic
    fun fromDottedString(refName: String): QualifiedName = QualifiedName(refName.split('.'))
  }
}

object PsiUtilCore {
  @JvmStatic fun getVirtualFile(element: PsiElement?): com.intellij.openapi.vfs.VirtualFile? =
    (element as? PsiFile)?.viewProvider?.virtualFile
}

/** Where the element ends in its file. */
val PsiElement.endOffset: Int get() = textRange.endOffset
