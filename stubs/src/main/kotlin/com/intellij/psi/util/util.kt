// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  /** The nearest ancestor of [aClass]; the walk ends (with null) at any of [stopAt]. */
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true, vararg stopAt: Class<out PsiElement>): T? {
    var e = if (strict) element?.parent else element
    while (e != null) {
      if (aClass.isInstance(e)) return aClass.cast(e)
      if (stopAt.any { it.isInstance(e) }) return null
      e = e.parent
    }
    return null
  }

  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>): T? = getParentOfType(element, aClass, true)

  /** The outermost of the unbroken chain of [aClass] ancestors just above [element]. */
  @JvmStatic
  fun <T : PsiElement> getTopmostParentOfType(element: PsiElement?, aClass: Class<T>): T? {
    var result: T? = null
    var e = element?.parent
    while (e != null && aClass.isInstance(e)) {
      result = aClass.cast(e)
      e = e.parent
    }
    return result
  }

  /** The first descendant of [aClass] in depth-first order, not entering [stopAt] elements. */
  @JvmStatic
  fun <T : PsiElement> findChildOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true, stopAt: Class<out PsiElement>? = null): T? {
    if (element == null) return null
    if (!strict && aClass.isInstance(element)) return aClass.cast(element)
    for (child in element.children) {
      if (aClass.isInstance(child)) return aClass.cast(child)
      if (stopAt != null && stopAt.isInstance(child)) continue
      findChildOfType(child, aClass, true, stopAt)?.let { return it }
    }
    return null
  }

  @JvmStatic
  fun <T : PsiElement> getChildOfType(element: PsiElement?, aClass: Class<T>): T? = element?.children?.firstOrNull { aClass.isInstance(it) }?.let(aClass::cast)

  /** Whether [ancestor] is [element] (unless [strict]) or one of its parents. */
  @JvmStatic
  fun isAncestor(ancestor: PsiElement?, element: PsiElement, strict: Boolean): Boolean {
    if (ancestor == null) return false
    var e: PsiElement? = if (strict) element.parent else element
    while (e != null) { if (e == ancestor) return true; e = e.parent }
    return false
  }

  @JvmStatic
  fun <T : PsiElement> getChildrenOfType(element: PsiElement?, aClass: Class<T>): Array<T>? {
    val found = element?.children?.filter { aClass.isInstance(it) }.orEmpty().ifEmpty { return null }
    @Suppress("UNCHECKED_CAST")
    return (java.lang.reflect.Array.newInstance(aClass, found.size) as Array<T>).also { found.forEachIndexed { i, e -> it[i] = aClass.cast(e) } }
  }

  @JvmStatic
  fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement?, aClass: Class<T>): List<T> =
    element?.children?.filterIsInstance(aClass).orEmpty()

  @JvmStatic
  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> {
    val result = mutableListOf<T>()
    if (element != null) walkChildren(element, aClass, result)
    return result
  }

  private fun <T : PsiElement> walkChildren(e: PsiElement, aClass: Class<T>, result: MutableList<T>) {
    e.children.forEach { if (aClass.isInstance(it)) result += aClass.cast(it); walkChildren(it, aClass, result) }
  }

  /** The first of [element] (unless [strict]) and its previous siblings whose node is of [elementType]; the walk ends at [stopAt]. */
  @JvmStatic
  fun findSiblingBackward(element: PsiElement, elementType: com.intellij.psi.tree.IElementType, strict: Boolean, stopAt: PsiElement?): PsiElement? {
    var e: PsiElement? = if (strict) element.prevSibling else element
    while (e != null && e != stopAt) { if (e.node?.elementType == elementType) return e; e = e.prevSibling }
    return null
  }

  /** The first of [element] (unless [strict]) and its next siblings whose node is of [elementType]; the walk ends at [stopAt]. */
  @JvmStatic
  fun findSiblingForward(element: PsiElement, elementType: com.intellij.psi.tree.IElementType, strict: Boolean, stopAt: PsiElement?): PsiElement? {
    var e: PsiElement? = if (strict) element.nextSibling else element
    while (e != null && e != stopAt) { if (e.node?.elementType == elementType) return e; e = e.nextSibling }
    return null
  }

  @JvmStatic
  fun getDeepestFirst(element: PsiElement): PsiElement {
    var e = element
    while (true) e = e.firstChild ?: return e
  }
}

/** A dotted name such as `a.b.c`. */
class QualifiedName private constructor(val components: List<String>) {
  val lastComponent: String? get() = components.lastOrNull()
  val firstComponent: String? get() = components.firstOrNull()

  fun append(name: String): QualifiedName = QualifiedName(components + name)

  override fun equals(other: Any?): Boolean = other is QualifiedName && other.components == components
  override fun hashCode(): Int = components.hashCode()
  override fun toString(): String = components.joinToString(".")

  companion object {
    @JvmStatic
    fun fromComponents(vararg components: String): QualifiedName = QualifiedName(components.toList())

    @JvmStatic
    fun fromComponents(components: Collection<String>): QualifiedName = QualifiedName(components.toList())

    @JvmStatic
    fun fromDottedString(name: String): QualifiedName = QualifiedName(if (name.isEmpty()) emptyList() else name.split('.'))
  }
}

inline fun <reified T : PsiElement> PsiElement.findParentOfType(strict: Boolean = true): T? =
  PsiTreeUtil.getParentOfType(this, T::class.java, strict)

object PsiUtilCore {
  @JvmStatic fun getVirtualFile(element: PsiElement?): com.intellij.openapi.vfs.VirtualFile? =
    (element as? com.intellij.psi.PsiFile)?.viewProvider?.virtualFile
}

/** Where the element starts in its file. */
val PsiElement.startOffset: Int get() = textRange.startOffset

/** Where the element ends in its file. */
val PsiElement.endOffset: Int get() = textRange.endOffset
