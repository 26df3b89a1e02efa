// Stand-in for the host (Python plug-in): called members only. The trees are built by the parser in psi.impl.
package com.jetbrains.python.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiRecursiveElementVisitor
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.FunctionParameter
import com.jetbrains.python.psi.types.PyClassLikeType
import com.jetbrains.python.psi.resolve.RatedResolveResult
import com.jetbrains.python.psi.types.TypeEvalContext

interface PyElement : NavigatablePsiElement {
  override val name: String? get() = null
}

/** A reference that tells how to report itself when it resolves to nothing. */
interface PsiReferenceEx : com.intellij.psi.PsiReference {
  fun getUnresolvedHighlightSeverity(context: TypeEvalContext?): com.intellij.lang.annotation.HighlightSeverity?
  fun getUnresolvedDescription(): String?
}

interface PyQualifiedNameOwner : PyElement {
  val qualifiedName: String?
}

interface PyStatement : PyElement
interface PyExpression : PyElement {
  companion object {
    @JvmField val EMPTY_ARRAY: Array<PyExpression> = emptyArray()
  }
}
interface PyStatementList : PyElement
interface PyTypeParameterList : PyElement
interface PyCallable : PyElement
/** A property of a class: its getter, setter and deleter. */
interface Property
interface StructuredDocString

interface PyFile : PyElement, PsiFile, com.jetbrains.python.codeInsight.controlflow.ScopeOwner {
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

interface PyImportStatementBase : PyStatement {
  val importElements: Array<PyImportElement>
  /** The dotted names that the statement imports (`a.b` for `import a.b`, `x.y` for `from x import y`). */
  val fullyQualifiedObjectNames: List<String>
}

interface PyFromImportStatement : PyImportStatementBase {
  val isStarImport: Boolean
}

interface PyImportStatement : PyImportStatementBase

interface PyAssignmentStatement : PyStatement {
  val targets: Array<PyExpression>
  val assignedValue: PyExpression?
  fun isAssignmentTo(name: String): Boolean = targets.any { (it as? PyTargetExpression)?.name == name }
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
}

interface PyReferenceExpression : PyQualifiedExpression, PsiNamedElement {
  override val name: String?
  override val reference: PsiPolyVariantReference

  /** What the name stands for in its file: its definitions, and what the file's imports bring in. */
  fun getReference(context: com.jetbrains.python.psi.resolve.PyResolveContext): PsiPolyVariantReference {
    val expression = this
    return object : com.intellij.psi.PsiReferenceBase<PyReferenceExpression>(expression), PsiPolyVariantReference {
      override val rangeInElement: TextRange get() = TextRange(0, expression.textLength)
      override fun resolve(): PsiElement? = multiResolve(false).singleOrNull()?.element
      override fun multiResolve(incompleteCode: Boolean): Array<out com.intellij.psi.ResolveResult> {
        val name = asQualifiedName() ?: return emptyArray()
        val file = containingFile as? PyFile ?: return emptyArray()
        return com.jetbrains.python.psi.resolve.PyResolveUtil.resolveQualifiedNameInScope(name, file, context.typeEvalContext)
          .map { RatedResolveResult(it) }.toTypedArray()
      }
    }
  }

  fun asQualifiedName(): QualifiedName? = (qualifier as? PyReferenceExpression)?.let { q -> q.asQualifiedName()?.append(name ?: "") }
    ?: if (qualifier == null) QualifiedName.fromComponents(name ?: "") else null
}

interface PyTargetExpression : PyQualifiedExpression, PyQualifiedNameOwner, PsiNameIdentifierOwner {
  override val name: String?
  fun findAssignedValue(): PyExpression?

  /** The class in whose body the name is assigned, else null. */
  val containingClass: PyClass?
    get() = (parent as? PyAssignmentStatement)?.parent?.let { if (it is PyStatementList) it.parent else it } as? PyClass

  /** The name of what is called in `x = f(...)`, else null. */
  val calleeName: QualifiedName?
    get() = ((findAssignedValue() as? PyCallExpression)?.callee as? PyReferenceExpression)?.asQualifiedName()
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

  fun isCalleeText(vararg nameCandidates: String): Boolean =
    (callee as? PyReferenceExpression)?.name?.let { it in nameCandidates } == true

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

interface PyFunction : PyQualifiedNameOwner, PsiNameIdentifierOwner, PyDecoratable, PyStatement, com.jetbrains.python.codeInsight.controlflow.ScopeOwner {
  override val name: String?
  val containingClass: PyClass?
  companion object {
    @JvmField val EMPTY_ARRAY: Array<PyFunction> = emptyArray()
  }
}

/** A class statement. Beyond its name, bases, methods and nested classes, the members answer with nothing here. */
interface PyClass : PyQualifiedNameOwner, PsiNameIdentifierOwner, PyDecoratable, PyStatement, com.jetbrains.python.codeInsight.controlflow.ScopeOwner {
  override val name: String?
  val methods: Array<PyFunction>
  val superClassExpressions: Array<PyExpression>
  /**
   * The name identifier and the name node are always null in this stub, unlike the Python plug-in,
   * where a class statement gives the identifier that follows `class`.
   */
  override val nameIdentifier: PsiElement? get() = null
  val nameNode: com.intellij.lang.ASTNode? get() = null
  /**
   * Reading the class body always throws in this stub, unlike the Python plug-in, which returns
   * the statement list of the class.
   */
  val statementList: PyStatementList get() = throw com.intellij.util.IncorrectOperationException("no statement list here")
  val superClassExpressionList: PyArgumentList? get() = null
  val nestedClasses: Array<PyClass> get() = children.filterIsInstance<PyClass>().toTypedArray()
  /**
   * Class and instance attributes are always empty lists in this stub, while the Python plug-in
   * collects the names assigned in the class body and, for instances, those assigned through
   * `self` in its methods.
   */
  val classAttributes: List<PyTargetExpression> get() = emptyList()
  val instanceAttributes: List<PyTargetExpression> get() = emptyList()
  val ownSlots: List<String>? get() = null
  val properties: Map<String, Property> get() = emptyMap()
  val metaClassExpression: PyExpression? get() = null
  override val decoratorList: PyDecoratorList? get() = null
  val docStringExpression: PyStringLiteralExpression? get() = null
  val docStringValue: String? get() = docStringExpression?.stringValue
  val structuredDocString: StructuredDocString? get() = null
  val stub: com.jetbrains.python.psi.stubs.PyClassStub? get() = null
  val elementType: com.intellij.psi.stubs.IStubElementType<*, *>? get() = null
  val typeParameterList: PyTypeParameterList? get() = null
  /**
   * No superclass is resolved in this stub. Superclass types, superclasses and ancestors are
   * always empty, and both isSubclass forms always give false. The Python plug-in resolves the
   * base-class expressions instead.
   */
  fun getSuperClassTypes(context: TypeEvalContext): List<PyClassLikeType> = emptyList()
  fun getSuperClasses(context: TypeEvalContext?): Array<PyClass> = emptyArray()
  /** This class and the classes it derives from, nearest first, each once. */
  fun getAncestorClasses(context: TypeEvalContext?): List<PyClass> = emptyList()
  fun getAncestorTypes(context: TypeEvalContext): List<PyClassLikeType> = emptyList()
  fun isSubclass(parent: PyClass?, context: TypeEvalContext?): Boolean = false
  fun isSubclass(superClassQName: String, context: TypeEvalContext?): Boolean = false
  /**
   * The inherited flag is ignored here, so only the class's own methods are searched. The Python
   * plug-in also searches the ancestors when the flag is true.
   */
  fun multiFindMethodByName(name: String, inherited: Boolean, context: TypeEvalContext?): List<PyFunction> = methods.filter { it.name == name }
  fun findMethodByName(name: String?, inherited: Boolean, context: TypeEvalContext?): PyFunction? = methods.firstOrNull { it.name == name }
  fun findInitOrNew(inherited: Boolean, context: TypeEvalContext?): PyFunction? = findMethodByName("__init__", inherited, context)
  fun multiFindInitOrNew(inherited: Boolean, context: TypeEvalContext?): List<PyFunction> = listOfNotNull(findInitOrNew(inherited, context))
  fun findNestedClass(name: String?, inherited: Boolean): PyClass? = nestedClasses.firstOrNull { it.name == name }
  /**
   * Attribute, slot and property lookups answer null or empty in this stub, whatever the class
   * body holds, unlike the Python plug-in.
   */
  fun findClassAttribute(name: String, inherited: Boolean, context: TypeEvalContext?): PyTargetExpression? = null
  fun getClassAttributesInherited(context: TypeEvalContext): List<PyTargetExpression> = emptyList()
  fun findInstanceAttribute(name: String?, inherited: Boolean): PyTargetExpression? = null
  fun getSlots(context: TypeEvalContext?): List<String>? = null
  fun getPropertiesInherited(context: TypeEvalContext?): Map<String, Property> = emptyMap()
  fun findProperty(name: String, inherited: Boolean, context: TypeEvalContext?): Property? = null
  fun findPropertyByCallable(callable: PyCallable?): Property? = null
  fun scanProperties(processor: com.intellij.util.Processor<in Property>?, inherited: Boolean): Property? = null
  /**
   * These visit methods never call the processor and always return true in this stub, while the
   * Python plug-in passes each method or attribute to the processor.
   */
  fun visitMethods(processor: com.intellij.util.Processor<in PyFunction>?, inherited: Boolean, context: TypeEvalContext?): Boolean = true
  fun visitClassAttributes(processor: com.intellij.util.Processor<in PyTargetExpression>?, inherited: Boolean, context: TypeEvalContext?): Boolean = true
  fun isNewStyleClass(context: TypeEvalContext?): Boolean = true
  fun processClassLevelDeclarations(processor: com.intellij.psi.scope.PsiScopeProcessor): Boolean = true
  fun processInstanceLevelDeclarations(processor: com.intellij.psi.scope.PsiScopeProcessor, location: PsiElement?): Boolean = true
  fun getMetaClassType(context: TypeEvalContext): com.jetbrains.python.psi.types.PyType? = null
  /**
   * The type of a class is always null in this stub, while the Python plug-in gives the class's
   * own type.
   */
  fun getType(context: TypeEvalContext): PyClassLikeType? = null
  fun getType(context: TypeEvalContext, key: TypeEvalContext.Key): com.jetbrains.python.psi.types.PyType? = getType(context)
  companion object {
    @JvmField val EMPTY_ARRAY: Array<PyClass> = emptyArray()
  }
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

interface StringLiteralExpression : PyElement {
  val stringValue: String
}

interface PyStringLiteralExpression : PyExpression, StringLiteralExpression, PyLiteralExpression

interface PyBoolLiteralExpression : PyExpression {
  val value: Boolean
}

/** Visits the Python elements of a tree by kind. */
open class PyElementVisitor : PsiElementVisitor() {
  open fun visitPyElement(node: PyElement) = visitElement(node)
  open fun visitPyCallExpression(node: PyCallExpression) = visitPyElement(node)
  open fun visitPyAssignmentStatement(node: PyAssignmentStatement) = visitPyElement(node)
  open fun visitPyReferenceExpression(node: PyReferenceExpression) = visitPyElement(node)
  open fun visitPyAugAssignmentStatement(node: PyAugAssignmentStatement) = visitPyElement(node)
  open fun visitPyClass(node: PyClass) = visitPyElement(node)
  open fun visitPyStringLiteralExpression(node: PyStringLiteralExpression) = visitPyElement(node)
}

/** Visits every element of a tree, parents before children. */
open class PyRecursiveElementVisitor : PyElementVisitor() {
  override fun visitElement(element: PsiElement) = element.acceptChildren(this)
}

object PyUtil {
  @JvmStatic
  fun <T> `as`(obj: Any?, cls: Class<T>): T? = if (cls.isInstance(obj)) cls.cast(obj) else null

  /** A name assigned directly in a class body. */
  @JvmStatic
  fun isAttribute(target: PyTargetExpression): Boolean = target.qualifier == null && target.containingClass != null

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

  /**
   * forElement always gives the newest level in this stub, whatever the element, while the Python
   * plug-in takes the level set for the element's file or module.
   */
  companion object {
    /** The level of a "3.11"-like version; an unknown one is the newest. */
    @JvmStatic
    fun fromPythonVersion(version: String): LanguageLevel =
      entries.firstOrNull { it.toPythonVersion() == version } ?: entries.last()

    /** Files are parsed as the newest Python here. */
    @JvmStatic
    fun forElement(element: PsiElement): LanguageLevel = entries.last()
  }
}

/** Makes PSI from text: the text is parsed as a file of its own. */
class PyElementGenerator private constructor(private val project: Project) {
  fun <T : PsiElement> createFromText(level: LanguageLevel, aClass: Class<T>, text: String): T {
    val file = com.jetbrains.python.psi.impl.PyFileImpl(project, com.intellij.testFramework.LightVirtualFile("dummy.py"), text)
    fun find(e: PsiElement): T? = if (e !== file && aClass.isInstance(e)) aClass.cast(e) else e.children.firstNotNullOfOrNull { find(it) }
    return find(file) ?: throw com.intellij.util.IncorrectOperationException("no ${aClass.simpleName} in: $text")
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PyElementGenerator = PyElementGenerator(project)
  }
}

/** Makes classes and their types by dotted name. */
class PyPsiFacade private constructor(private val project: Project) {
  /** The class of that dotted name, looked up from the module of [anchor]. */
  fun createClassByQName(qName: String, anchor: PsiElement): PyClass? {
    val module = com.intellij.openapi.module.ModuleUtilCore.findModuleForPsiElement(anchor) ?: return null
    return com.jetbrains.python.psi.resolve.PyResolveUtil.resolveDottedName(qName, module).filterIsInstance<PyClass>().firstOrNull()
  }

  fun createClassType(pyClass: PyClass, isDefinition: Boolean): com.jetbrains.python.psi.types.PyClassType =
    com.jetbrains.python.psi.types.PyClassTypeImpl(pyClass, isDefinition)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PyPsiFacade = PyPsiFacade(project)
  }
}

/** Walks PSI from a start element: each step maps the current elements to new ones. */
class PsiQuery<T : PsiElement> private constructor(private val elements: List<T>) {
  constructor(start: T) : this(listOf(start))

  class PsiNameFilter<T : PsiNamedElement>(val cls: Class<T>, val name: String) {
    fun accepts(e: PsiElement): Boolean = cls.isInstance(e) && (e as PsiNamedElement).name == name
  }

  private fun descendantsOf(e: PsiElement): Sequence<PsiElement> = e.children.asSequence().flatMap { sequenceOf(it) + descendantsOf(it) }

  fun <R : PsiNamedElement> descendants(filter: PsiNameFilter<R>): PsiQuery<R> =
    PsiQuery(elements.flatMap { e -> descendantsOf(e).filter(filter::accepts).map(filter.cls::cast).toList() })
  fun <R : PsiElement> descendants(cls: Class<R>): PsiQuery<R> = PsiQuery(elements.flatMap { e -> descendantsOf(e).filter(cls::isInstance).map(cls::cast).toList() })
  fun <R : PsiElement> siblings(cls: Class<R>): PsiQuery<R> =
    PsiQuery(elements.flatMap { e -> e.parent?.children.orEmpty().filter { it !== e && cls.isInstance(it) }.map(cls::cast) })
  fun filter(predicate: (T) -> Boolean): PsiQuery<T> = PsiQuery(elements.filter(predicate))
  val lastElement: T? get() = elements.lastOrNull()
}
