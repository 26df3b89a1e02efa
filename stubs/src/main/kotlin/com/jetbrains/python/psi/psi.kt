// Stand-in for the host (Python plug-in): called members only. Python files are parsed by this
// machine's python3 (`host.python.parser`, default `python3`) with its `ast` module.
package com.jetbrains.python.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileParser
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiRecursiveElementVisitor
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.FunctionParameter
import com.jetbrains.python.psi.types.PyClassLikeType
import com.jetbrains.python.psi.types.TypeEvalContext

interface PyElement : NavigatablePsiElement

/** A reference that tells how to report itself when it resolves to nothing. */
interface PsiReferenceEx : com.intellij.psi.PsiReference {
  fun getUnresolvedHighlightSeverity(context: com.jetbrains.python.psi.types.TypeEvalContext?): com.intellij.lang.annotation.HighlightSeverity?
  fun getUnresolvedDescription(): String?
}
interface PyStatement : PyElement
/** A literal: a string, number, ... */
interface PyLiteralExpression : PyElement
interface PyExpression : PyElement {
  companion object {
    @JvmField val EMPTY_ARRAY: Array<PyExpression> = emptyArray()
  }
}
interface PyQualifiedNameOwner : PyElement {
  val qualifiedName: String?
}
interface PyStatementList : PyElement
interface PyArgumentList : PyElement
interface PyDecoratorList : PyElement
interface PyTypeParameterList : PyElement
interface PyCallable : PyElement
/** A property of a class: its getter, setter and deleter. */
interface Property
interface StructuredDocString

/** A class statement. Beyond its name, bases and methods, the members answer with nothing here. */
interface PyClass : PyStatement, PsiNamedElement, PyQualifiedNameOwner {
  override val name: String?
  val superClassExpressions: Array<PyExpression>
  val methods: Array<PyFunction>
  val nameIdentifier: PsiElement? get() = null
  val nameNode: com.intellij.lang.ASTNode? get() = null
  val statementList: PyStatementList get() = throw com.intellij.util.IncorrectOperationException("no statement list here")
  val superClassExpressionList: PyArgumentList? get() = null
  val nestedClasses: Array<PyClass> get() = children.filterIsInstance<PyClass>().toTypedArray()
  val classAttributes: List<PyTargetExpression> get() = emptyList()
  val instanceAttributes: List<PyTargetExpression> get() = emptyList()
  val ownSlots: List<String>? get() = null
  val properties: Map<String, Property> get() = emptyMap()
  val metaClassExpression: PyExpression? get() = null
  val decoratorList: PyDecoratorList? get() = null
  val docStringExpression: PyStringLiteralExpression? get() = null
  val docStringValue: String? get() = docStringExpression?.stringValue
  val structuredDocString: StructuredDocString? get() = null
  val stub: com.jetbrains.python.psi.stubs.PyClassStub? get() = null
  val elementType: com.intellij.psi.stubs.IStubElementType<*, *>? get() = null
  val typeParameterList: PyTypeParameterList? get() = null
  fun getSuperClassTypes(context: TypeEvalContext): List<PyClassLikeType> = emptyList()
  fun getSuperClasses(context: TypeEvalContext?): Array<PyClass> = emptyArray()
  fun getAncestorClasses(context: TypeEvalContext?): List<PyClass> = emptyList()
  fun getAncestorTypes(context: TypeEvalContext): List<PyClassLikeType> = emptyList()
  fun isSubclass(parent: PyClass?, context: TypeEvalContext?): Boolean = false
  fun isSubclass(superClassQName: String, context: TypeEvalContext?): Boolean = false
  fun multiFindMethodByName(name: String, inherited: Boolean, context: TypeEvalContext?): List<PyFunction> = methods.filter { it.name == name }
  fun findMethodByName(name: String?, inherited: Boolean, context: TypeEvalContext?): PyFunction? = methods.firstOrNull { it.name == name }
  fun findInitOrNew(inherited: Boolean, context: TypeEvalContext?): PyFunction? = findMethodByName("__init__", inherited, context)
  fun multiFindInitOrNew(inherited: Boolean, context: TypeEvalContext?): List<PyFunction> = listOfNotNull(findInitOrNew(inherited, context))
  fun findNestedClass(name: String?, inherited: Boolean): PyClass? = nestedClasses.firstOrNull { it.name == name }
  fun findClassAttribute(name: String, inherited: Boolean, context: TypeEvalContext?): PyTargetExpression? = null
  fun getClassAttributesInherited(context: TypeEvalContext): List<PyTargetExpression> = emptyList()
  fun findInstanceAttribute(name: String?, inherited: Boolean): PyTargetExpression? = null
  fun getSlots(context: TypeEvalContext?): List<String>? = null
  fun getPropertiesInherited(context: TypeEvalContext?): Map<String, Property> = emptyMap()
  fun findProperty(name: String, inherited: Boolean, context: TypeEvalContext?): Property? = null
  fun findPropertyByCallable(callable: PyCallable?): Property? = null
  fun scanProperties(processor: com.intellij.util.Processor<in Property>?, inherited: Boolean): Property? = null
  fun visitMethods(processor: com.intellij.util.Processor<in PyFunction>?, inherited: Boolean, context: TypeEvalContext?): Boolean = true
  fun visitClassAttributes(processor: com.intellij.util.Processor<in PyTargetExpression>?, inherited: Boolean, context: TypeEvalContext?): Boolean = true
  fun isNewStyleClass(context: TypeEvalContext?): Boolean = true
  fun processClassLevelDeclarations(processor: com.intellij.psi.scope.PsiScopeProcessor): Boolean = true
  fun processInstanceLevelDeclarations(processor: com.intellij.psi.scope.PsiScopeProcessor, location: PsiElement?): Boolean = true
  fun getMetaClassType(context: TypeEvalContext): com.jetbrains.python.psi.types.PyType? = null
  fun getType(context: TypeEvalContext): PyClassLikeType? = null
  fun getType(context: TypeEvalContext, key: TypeEvalContext.Key): com.jetbrains.python.psi.types.PyType? = getType(context)
  companion object {
    @JvmField val EMPTY_ARRAY: Array<PyClass> = emptyArray()
  }
}
interface PyFunction : PyStatement, PsiNamedElement, PyQualifiedNameOwner {
  override val name: String?
  val containingClass: PyClass?
  companion object {
    @JvmField val EMPTY_ARRAY: Array<PyFunction> = emptyArray()
  }
}
interface PyFile : PsiFile, PyElement {
  val topLevelClasses: List<PyClass>
  fun findTopLevelClass(name: String): PyClass? = topLevelClasses.firstOrNull { it.name == name }
}
interface PyReferenceExpression : PyExpression, PsiNamedElement {
  override val name: String?
  val qualifier: PyExpression?
  val referencedName: String? get() = name
  /** What the name stands for in its file: its definitions, and what the file's imports bring in. */
  fun getReference(context: com.jetbrains.python.psi.resolve.PyResolveContext): com.intellij.psi.PsiPolyVariantReference {
    val expression = this
    return object : com.intellij.psi.PsiReferenceBase<PyReferenceExpression>(expression), com.intellij.psi.PsiPolyVariantReference {
      override val rangeInElement: TextRange get() = TextRange(0, expression.textLength)
      override fun resolve(): PsiElement? = multiResolve(false).singleOrNull()?.element
      override fun multiResolve(incompleteCode: Boolean): Array<out com.intellij.psi.ResolveResult> {
        val name = asQualifiedName() ?: return emptyArray()
        val file = containingFile as? PyFile ?: return emptyArray()
        return com.jetbrains.python.psi.resolve.PyResolveUtil.resolveQualifiedNameInScope(name, file, context.typeEvalContext)
          .map { e -> object : com.intellij.psi.ResolveResult { override val element: PsiElement = e } }.toTypedArray()
      }
    }
  }
  fun asQualifiedName(): QualifiedName? = (qualifier as? PyReferenceExpression)?.let { q -> q.asQualifiedName()?.append(name ?: "") }
    ?: if (qualifier == null) QualifiedName.fromComponents(name ?: "") else null
}
interface PyTargetExpression : PyExpression, PsiNamedElement, PyQualifiedNameOwner {
  override val name: String?
  val qualifier: PyExpression?
  val containingClass: PyClass?
  /** The name of what is called in `x = f(...)`, else null. */
  val calleeName: QualifiedName?
}
interface StringLiteralExpression : PyElement {
  val stringValue: String
}
interface PyStringLiteralExpression : PyExpression, StringLiteralExpression
interface PySequenceExpression : PyExpression {
  val elements: Array<PyExpression>
}
interface PyListLiteralExpression : PySequenceExpression
interface PyTupleExpression : PySequenceExpression
interface PyDictLiteralExpression : PyExpression
interface PyKeyValueExpression : PyExpression {
  val key: PyExpression
  val value: PyExpression?
}
interface PyKeywordArgument : PyExpression {
  val keyword: String?
  val valueExpression: PyExpression?
}
interface PyCallExpression : PyExpression {
  val callee: PyExpression?
  val arguments: Array<PyExpression>
  fun isCalleeText(vararg nameCandidates: String): Boolean =
    (callee as? PyReferenceExpression)?.name?.let { it in nameCandidates } == true
  /** The argument at the parameter's position, or the keyword argument of its name. */
  fun <T : PsiElement> getArgument(parameter: FunctionParameter, argClass: Class<T>): T? {
    val keyword = arguments.filterIsInstance<PyKeywordArgument>().firstOrNull { it.keyword == parameter.name }?.valueExpression
    val arg = keyword ?: arguments.filter { it !is PyKeywordArgument }.getOrNull(parameter.position)
    return if (argClass.isInstance(arg)) argClass.cast(arg) else null
  }
}
interface PyAssignmentStatement : PyStatement {
  val targets: Array<PyExpression>
  val assignedValue: PyExpression?
  fun isAssignmentTo(name: String): Boolean = targets.any { (it as? PyTargetExpression)?.name == name }
}
interface PyImportStatementBase : PyStatement {
  /** Local name to the dotted name it stands for. */
  val importedNames: Map<String, String>
}

open class PyElementVisitor : PsiElementVisitor() {
  open fun visitPyElement(node: PyElement) = visitElement(node)
  open fun visitPyCallExpression(node: PyCallExpression) = visitPyElement(node)
  open fun visitPyClass(node: PyClass) = visitPyElement(node)
  open fun visitPyStringLiteralExpression(node: PyStringLiteralExpression) = visitPyElement(node)
}

open class PyRecursiveElementVisitor : PyElementVisitor() {
  override fun visitElement(element: PsiElement) = element.acceptChildren(this)
}

object PyUtil {
  @JvmStatic
  fun <T> `as`(obj: Any?, cls: Class<T>): T? = if (cls.isInstance(obj)) cls.cast(obj) else null
  /** The targets of [reference]; all of them here, as none is rated above another. */
  @JvmStatic
  fun multiResolveTopPriority(reference: com.intellij.psi.PsiPolyVariantReference): List<PsiElement> =
    reference.multiResolve(false).mapNotNull { it.element }

  /** A name assigned directly in a class body. */
  @JvmStatic
  fun isAttribute(target: PyTargetExpression): Boolean =
    target.qualifier == null && target.parent?.let { it is PyAssignmentStatement && it.parent is PyClass } == true
}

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

    /** Files are parsed as the newest Python here. */
    @JvmStatic
    fun forElement(element: PsiElement): LanguageLevel = entries.last()
  }
}

/** Makes PSI from text: the text is parsed as a file of its own. */
class PyElementGenerator private constructor(private val project: Project) {
  fun <T : PsiElement> createFromText(level: LanguageLevel, aClass: Class<T>, text: String): T {
    val file = PyParser.parseText(project, null, text)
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

/** Nodes of a parsed Python file. */
abstract class PyNode(val file: PyFileImpl?, private val range: TextRange) : PyElement {
  internal var parentNode: PsiElement? = null
  internal val childNodes = mutableListOf<PsiElement>()
  override val project: Project get() = file!!.project
  override val parent: PsiElement? get() = parentNode
  override val children: Array<PsiElement> get() = childNodes.toTypedArray()
  override val containingFile: PsiFile? get() = file
  override val textRange: TextRange get() = range
  override val text: String get() = range.substring(file?.text ?: "")
  override fun accept(visitor: PsiElementVisitor) = if (visitor is PyElementVisitor) visitor.visitPyElement(this) else visitor.visitElement(this)
  override fun toString(): String = "${javaClass.simpleName}(${text.take(40)})"
  /** The dotted name [expression] stands for after the file's imports, e.g. `migrations.Migration`. */
  protected fun fullName(expression: PyExpression?): String? {
    val qName = (expression as? PyReferenceExpression)?.asQualifiedName() ?: return null
    val imported = (file?.importedNames ?: emptyMap())[qName.firstComponent] ?: return qName.toString()
    return (listOf(imported) + qName.components.drop(1)).joinToString(".")
  }
}

private val EMPTY_RANGE = TextRange(0, 0)

class PyFileImpl(override val project: Project, override val virtualFile: VirtualFile?, private val fixedText: String?) :
  PyFile {
  private var parsedText: String? = null
  private var nodes: List<PsiElement> = emptyList()
  override val parent: PsiElement? get() = containingDirectory
  override val containingFile: PsiFile get() = this
  override val text: String get() = fixedText ?: virtualFile?.let { FileDocumentManager.getInstance().getDocument(it)?.text } ?: ""
  override val textRange: TextRange get() = TextRange(0, text.length)
  override val name: String get() = virtualFile?.name ?: "dummy.py"
  override val children: Array<PsiElement>
    get() = synchronized(this) {
      val current = text
      if (current != parsedText) { nodes = PyParser.parse(this, current); parsedText = current }
      nodes.toTypedArray()
    }
  override val topLevelClasses: List<PyClass> get() = children.filterIsInstance<PyClass>()
  val importedNames: Map<String, String> get() = children.filterIsInstance<PyImportStatementBase>().fold(emptyMap()) { m, s -> m + s.importedNames }
  /** The dotted module name from the first source or content root that holds the file. */
  val moduleName: String?
    get() {
      val path = virtualFile?.path?.removeSuffix(".py")?.removeSuffix("/__init__") ?: return null
      val roots = com.intellij.openapi.module.ModuleUtilCore.findModuleForFile(virtualFile, project)
        ?.let { com.intellij.openapi.roots.ModuleRootManager.getInstance(it) }?.let { it.getSourceRoots(false) + it.contentRoots + it.libraryRoots }
        .orEmpty()
      val root = roots.firstOrNull { path.startsWith(it.path + "/") } ?: return virtualFile.nameWithoutExtension
      return path.removePrefix(root.path + "/").replace('/', '.')
    }
  override fun accept(visitor: PsiElementVisitor) = visitor.visitFile(this)
  override fun equals(other: Any?): Boolean = other is PyFileImpl && virtualFile != null && other.virtualFile == virtualFile
  override fun hashCode(): Int = virtualFile?.hashCode() ?: System.identityHashCode(this)
  override fun toString(): String = "PyFile:$name"
}

class PyClassImpl(file: PyFileImpl?, range: TextRange, override val name: String) : PyNode(file, range), PyClass {
  override val qualifiedName: String? get() = (parent as? PyQualifiedNameOwner)?.qualifiedName?.let { "$it.$name" } ?: file?.moduleName?.let { "$it.$name" }
  override val superClassExpressions: Array<PyExpression>
    get() = childNodes.takeWhile { it is PyExpression && it !is PyKeywordArgument }.filterIsInstance<PyExpression>().toTypedArray()
  override val methods: Array<PyFunction> get() = childNodes.filterIsInstance<PyFunction>().toTypedArray()
  /** Dotted names of the bases as written, after the file's imports. */
  val superClassNames: List<String> get() = superClassExpressions.mapNotNull { fullName(it) }
  override fun accept(visitor: PsiElementVisitor) = if (visitor is PyElementVisitor) visitor.visitPyClass(this) else visitor.visitElement(this)
}

class PyFunctionImpl(file: PyFileImpl?, range: TextRange, override val name: String) : PyNode(file, range), PyFunction {
  override val containingClass: PyClass? get() = parent as? PyClass
  override val qualifiedName: String? get() = (containingClass?.qualifiedName ?: file?.moduleName)?.let { "$it.$name" }
}

class PyReferenceExpressionImpl(file: PyFileImpl?, range: TextRange, override val name: String) : PyNode(file, range), PyReferenceExpression {
  override val qualifier: PyExpression? get() = childNodes.firstOrNull() as? PyExpression
}

class PyTargetExpressionImpl(file: PyFileImpl?, range: TextRange, override val name: String) : PyNode(file, range), PyTargetExpression {
  override val qualifier: PyExpression? get() = childNodes.firstOrNull() as? PyExpression
  override val containingClass: PyClass? get() = (parent as? PyAssignmentStatement)?.parent as? PyClass
  override val qualifiedName: String? get() = (containingClass?.qualifiedName ?: file?.moduleName)?.let { "$it.$name" }
  override val calleeName: QualifiedName?
    get() = ((parent as? PyAssignmentStatement)?.assignedValue as? PyCallExpression)?.callee?.let { it as? PyReferenceExpression }?.asQualifiedName()
}

class PyStringLiteralExpressionImpl(file: PyFileImpl?, range: TextRange, override val stringValue: String) :
  PyNode(file, range), PyStringLiteralExpression {
  override fun accept(visitor: PsiElementVisitor) =
    if (visitor is PyElementVisitor) visitor.visitPyStringLiteralExpression(this) else visitor.visitElement(this)
}

class PyListLiteralExpressionImpl(file: PyFileImpl?, range: TextRange) : PyNode(file, range), PyListLiteralExpression {
  override val elements: Array<PyExpression> get() = childNodes.filterIsInstance<PyExpression>().toTypedArray()
}

class PyTupleExpressionImpl(file: PyFileImpl?, range: TextRange) : PyNode(file, range), PyTupleExpression {
  override val elements: Array<PyExpression> get() = childNodes.filterIsInstance<PyExpression>().toTypedArray()
}

class PyDictLiteralExpressionImpl(file: PyFileImpl?, range: TextRange) : PyNode(file, range), PyDictLiteralExpression

class PyKeyValueExpressionImpl(file: PyFileImpl?, range: TextRange) : PyNode(file, range), PyKeyValueExpression {
  override val key: PyExpression get() = childNodes[0] as PyExpression
  override val value: PyExpression? get() = childNodes.getOrNull(1) as? PyExpression
}

class PyKeywordArgumentImpl(file: PyFileImpl?, range: TextRange, override val keyword: String?) : PyNode(file, range), PyKeywordArgument {
  override val valueExpression: PyExpression? get() = childNodes.firstOrNull() as? PyExpression
}

class PyCallExpressionImpl(file: PyFileImpl?, range: TextRange) : PyNode(file, range), PyCallExpression {
  override val callee: PyExpression? get() = childNodes.firstOrNull() as? PyExpression
  override val arguments: Array<PyExpression> get() = childNodes.drop(1).filterIsInstance<PyExpression>().toTypedArray()
  override fun accept(visitor: PsiElementVisitor) =
    if (visitor is PyElementVisitor) visitor.visitPyCallExpression(this) else visitor.visitElement(this)
  /** The dotted name of the callee after the file's imports. */
  val calleeFullName: String? get() = fullName(callee)
}

class PyAssignmentStatementImpl(file: PyFileImpl?, range: TextRange) : PyNode(file, range), PyAssignmentStatement {
  override val targets: Array<PyExpression> get() = childNodes.filterIsInstance<PyTargetExpression>().toTypedArray()
  override val assignedValue: PyExpression? get() = childNodes.lastOrNull { it !is PyTargetExpression } as? PyExpression
}

class PyImportStatementImpl(file: PyFileImpl?, range: TextRange, private val fromModule: String?) : PyNode(file, range), PyImportStatementBase {
  internal val aliases = mutableListOf<Pair<String, String?>>()
  override val importedNames: Map<String, String>
    get() = aliases.associate { (name, alias) ->
      when {
        fromModule != null && fromModule.startsWith(".") -> (alias ?: name) to (listOfNotNull(relativeBase(fromModule)) + name).joinToString(".")
        fromModule != null -> (alias ?: name) to "$fromModule.$name"
        alias != null -> alias to name
        else -> name.substringBefore('.') to name.substringBefore('.')
      }
    }
}

/** The package that `from .x import` names, from the file's own module name. */
private fun PyNode.relativeBase(fromModule: String): String? {
  val level = fromModule.takeWhile { it == '.' }.length
  val own = file?.moduleName?.split('.') ?: return null
  val isPackage = file.name == "__init__.py"
  val base = own.dropLast(if (isPackage) level - 1 else level)
  return (base + fromModule.drop(level).split('.').filter { it.isNotEmpty() }).joinToString(".").ifEmpty { null }
}

class PyOtherStatement(file: PyFileImpl?, range: TextRange) : PyNode(file, range), PyStatement
class PyOtherExpression(file: PyFileImpl?, range: TextRange) : PyNode(file, range), PyExpression

/** Runs pyparse.py on the text and builds the nodes. */
object PyParser : FileParser {
  private val script: java.nio.file.Path by lazy {
    java.nio.file.Files.createTempFile("pyparse", ".py").also { p ->
      PyParser::class.java.getResourceAsStream("/standin/pyparse.py")!!.use { java.nio.file.Files.copy(it, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
      p.toFile().deleteOnExit()
    }
  }

  override fun parse(project: Project, file: VirtualFile): PsiFile? = if (file.name.endsWith(".py")) PyFileImpl(project, file, null) else null

  fun parseText(project: Project, file: VirtualFile?, text: String): PyFileImpl = PyFileImpl(project, file, text)

  private val STATEMENTS = setOf("If", "For", "While", "With", "Try", "Return", "Expr", "Delete", "Raise", "Pass", "Global", "Nonlocal", "Assert")

  internal fun parse(file: PyFileImpl, text: String): List<PsiElement> {
    val process = ProcessBuilder(System.getProperty("host.python.parser") ?: "python3", script.toString()).start()
    process.outputStream.use { it.write(text.toByteArray()) }
    val output = process.inputStream.bufferedReader().readText()
    process.waitFor()
    val byId = HashMap<Int, PsiElement>()
    val roots = mutableListOf<PsiElement>()
    for (line in output.lines().filter { it.isNotBlank() }) {
      val (id, parentId, kind, start, end, hex) = line.split('\t')
      val value = String(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
      val range = TextRange(start.toInt(), end.toInt())
      val parent = byId[parentId.toInt()]
      if (kind == "Alias") {
        (parent as? PyImportStatementImpl)?.aliases?.add(value.substringBefore(' ') to value.substringAfter(' ').ifEmpty { null })
        continue
      }
      val node: PyNode = when (kind) {
        "ClassDef" -> PyClassImpl(file, range, value)
        "FunctionDef", "AsyncFunctionDef" -> PyFunctionImpl(file, range, value)
        "Reference" -> PyReferenceExpressionImpl(file, range, value)
        "Target" -> PyTargetExpressionImpl(file, range, value)
        "String" -> PyStringLiteralExpressionImpl(file, range, value)
        "List" -> PyListLiteralExpressionImpl(file, range)
        "Tuple" -> PyTupleExpressionImpl(file, range)
        "Dict" -> PyDictLiteralExpressionImpl(file, range)
        "KeyValue" -> PyKeyValueExpressionImpl(file, range)
        "Keyword" -> PyKeywordArgumentImpl(file, range, value.ifEmpty { null })
        "Call" -> PyCallExpressionImpl(file, range)
        "Assign", "AnnAssign", "AugAssign" -> PyAssignmentStatementImpl(file, range)
        "Import" -> PyImportStatementImpl(file, range, null)
        "ImportFrom" -> PyImportStatementImpl(file, range, value)
        in STATEMENTS -> PyOtherStatement(file, range)
        else -> PyOtherExpression(file, range)
      }
      node.parentNode = parent ?: file
      if (parent is PyNode) parent.childNodes += node else roots += node
      byId[id.toInt()] = node
    }
    return roots
  }
}

private operator fun <T> List<T>.component6(): T = this[5]
