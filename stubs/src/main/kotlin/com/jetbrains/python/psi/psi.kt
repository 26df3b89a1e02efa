// Stand-in for the host (Python plug-in): called members only. The trees are built by the parser in psi.impl.
package com.jetbrains.python.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiRecursiveElementVisitor
import com.jetbrains.python.FunctionParameter
import com.jetbrains.python.psi.resolve.RatedResolveResult
import com.jetbrains.python.psi.types.TypeEvalContext

interface PyElement : PsiElement {
  val name: String? get() = null
}

interface PyQualifiedNameOwner : PyElement {
  val qualifiedName: String?
}

interface PyStatement : PyElement
interface PyExpression : PyElement

interface PyFile : PyElement, PsiFile {
  override val name: String
  override val virtualFile: com.intellij.openapi.vfs.VirtualFile
  val statements: List<PyStatement>
  val fromImports: List<PyFromImportStatement>
  val importTargets: List<PyImportElement>
  val topLevelAttributes: List<PyTargetExpression>
  val topLevelFunctions: List<PyFunction>
  val topLevelClasses: List<PyClass>
  fun findTopLevelClass(name: String): PyClass? = topLevelClasses.firstOrNull { it.name == name }

  /** What [name] stands for at the top level of this file (its definitions and imports followed). */
  fun multiResolveName(name: String): List<RatedResolveResult>
}

interface PyImportElement : PyElement {
  val visibleName: String?
  val asNameElement: PyTargetExpression?
}

interface PyFromImportStatement : PyStatement {
  val isStarImport: Boolean
  val importElements: Array<PyImportElement>
}

interface PyImportStatement : PyStatement {
  val importElements: Array<PyImportElement>
}

interface PyAssignmentStatement : PyStatement {
  val targets: Array<PyExpression>
  val assignedValue: PyExpression?
}

interface PyAugAssignmentStatement : PyStatement {
  val target: PyExpression
  val value: PyExpression?
}

interface PyExpressionStatement : PyStatement {
  val expression: PyExpression
}

interface PyQualifiedExpression : PyExpression {
  val qualifier: PyExpression?
  val referencedName: String? get() = name
}

interface PyReferenceExpression : PyQualifiedExpression {
  override val reference: PsiPolyVariantReference
}

interface PyTargetExpression : PyQualifiedExpression, PyQualifiedNameOwner, PsiNameIdentifierOwner {
  override val name: String?
  fun findAssignedValue(): PyExpression?
}

interface PyArgumentList : PyElement {
  val arguments: Array<PyExpression>

  /** The argument given for [parameter]: by its keyword, else at its position. */
  fun getValueExpressionForParam(parameter: FunctionParameter): PyExpression? {
    val keyword = arguments.filterIsInstance<PyKeywordArgument>().firstOrNull { it.keyword == parameter.name }
    if (keyword != null) return keyword.valueExpression
    if (parameter.position < 0) return null
    return arguments.takeWhile { it !is PyKeywordArgument }.filterNot { it is PyStarArgument }.getOrNull(parameter.position)
  }
}

interface PyKeywordArgument : PyExpression {
  val keyword: String?
  val valueExpression: PyExpression?
}

interface PyStarArgument : PyExpression

interface PyCallExpression : PyExpression {
  val callee: PyExpression?
  val argumentList: PyArgumentList?
  val arguments: Array<PyExpression> get() = argumentList?.arguments ?: emptyArray()

  fun <T : PsiElement> getArgument(parameter: FunctionParameter, argClass: Class<T>): T? =
    argumentList?.getValueExpressionForParam(parameter)?.let { if (argClass.isInstance(it)) argClass.cast(it) else null }
}

interface PyDecorator : PyCallExpression {
  /** The short name of what decorates, e.g. `action` for `@decorators.action(...)`. */
  override val name: String?
}

interface PyDecoratorList : PyElement {
  val decorators: Array<PyDecorator>
  fun findDecorator(name: String): PyDecorator? = decorators.firstOrNull { it.name == name }
}

interface PyDecoratable : PyElement {
  val decoratorList: PyDecoratorList?
}

interface PyFunction : PyQualifiedNameOwner, PsiNameIdentifierOwner, PyDecoratable, PyStatement {
  override val name: String?
  val containingClass: PyClass?
}

interface PyClass : PyQualifiedNameOwner, PsiNameIdentifierOwner, PyDecoratable, PyStatement {
  override val name: String?
  val methods: Array<PyFunction>
  val superClassExpressions: Array<PyExpression>
  fun findMethodByName(name: String?, inherited: Boolean, context: TypeEvalContext?): PyFunction?

  /** This class and the classes it derives from, nearest first, each once. */
  fun getAncestorClasses(context: TypeEvalContext?): List<PyClass>
}

interface PySequenceExpression : PyExpression {
  val elements: Array<PyExpression>
}

interface PyListLiteralExpression : PySequenceExpression
interface PyTupleExpression : PySequenceExpression, Iterable<PyExpression> {
  override fun iterator(): Iterator<PyExpression> = elements.iterator()
}

interface PyParenthesizedExpression : PyExpression {
  val containedExpression: PyExpression?
}

interface PyKeyValueExpression : PyExpression {
  val key: PyExpression
  val value: PyExpression?
}

interface PyDictLiteralExpression : PyExpression

interface PyStringLiteralExpression : PyExpression {
  val stringValue: String
}

interface PyBoolLiteralExpression : PyExpression {
  val value: Boolean
}

/** Visits the Python elements of a tree by kind. */
open class PyElementVisitor : PsiElementVisitor() {
  open fun visitPyElement(node: PyElement) = visitElement(node)
  open fun visitPyCallExpression(node: PyCallExpression) = visitPyElement(node)
  open fun visitPyAssignmentStatement(node: PyAssignmentStatement) = visitPyElement(node)
  open fun visitPyAugAssignmentStatement(node: PyAugAssignmentStatement) = visitPyElement(node)
}

/** Visits every element of a tree, parents before children. */
open class PyRecursiveElementVisitor : PyElementVisitor() {
  override fun visitElement(element: PsiElement) = element.acceptChildren(this)
}

object PyUtil {
  /** The results of [reference] of the best rate (here all are rated alike). */
  @JvmStatic
  fun multiResolveTopPriority(reference: PsiPolyVariantReference?): List<PsiElement> =
    reference?.multiResolve(false)?.mapNotNull { it.element }?.distinct().orEmpty()
}

/** A literal: a string, number, ... */
interface PyLiteralExpression : PyElement

/** A Python language version. */
enum class LanguageLevel(val major: Int, val minor: Int) {
  PYTHON27(2, 7), PYTHON36(3, 6), PYTHON37(3, 7), PYTHON38(3, 8), PYTHON39(3, 9), PYTHON310(3, 10), PYTHON311(3, 11),
  PYTHON312(3, 12), PYTHON313(3, 13);

  fun isAtLeast(other: LanguageLevel): Boolean = compareTo(other) >= 0
  fun toPythonVersion(): String = "$major.$minor"

  companion object {
    /** The level of a "3.11"-like version; an unknown one is the newest. */
    @JvmStatic
    fun fromPythonVersion(version: String): LanguageLevel =
      entries.firstOrNull { it.toPythonVersion() == version } ?: entries.last()
  }
}
