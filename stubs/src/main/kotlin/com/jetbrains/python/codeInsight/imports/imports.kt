// Stand-in for the host (Python plug-in, auto-import): called members only. The fixes add the import to
// the text of the file and commit it.
package com.jetbrains.python.codeInsight.imports

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFromImportStatement
import com.jetbrains.python.psi.PyImportElement
import com.jetbrains.python.psi.PyStatement

/**
 * One way to import a name: [importable], found in [file], brought in through an existing
 * [importElement] or else by an import of [path], under [asName] when given.
 */
class ImportCandidateHolder(val importable: PsiElement?, val file: PsiFileSystemItem?, val importElement: PyImportElement?,
                            val path: QualifiedName?, val asName: String?) {
  internal val isModule: Boolean get() = importable is PyFile || importable is PsiDirectory
  internal val importedName: String?
    get() = when (importable) {
      is PyFile -> importable.name.removeSuffix(".py")
      is PsiNamedElement -> importable.name
      else -> null
    }

  /** The dotted name that is imported, e.g. `helpers.mean`. */
  val presentableText: String
    get() = path?.let { if (isModule) "$it" else "$it.$importedName" } ?: importedName.orEmpty()
}

/** Imports the unresolved [nameToImport] at [startElement], from one of its [candidates]. */
open class AutoImportQuickFix(val startElement: PsiElement, val referenceType: Class<out PsiReference>, val nameToImport: String,
                              val isUseQualifiedImport: Boolean) : LocalQuickFix {
  private val myCandidates = mutableListOf<ImportCandidateHolder>()
  val candidates: List<ImportCandidateHolder> get() = myCandidates

  fun addImport(importable: PsiElement, file: PsiFileSystemItem, importElement: PyImportElement?, path: QualifiedName?, asName: String?) {
    myCandidates += ImportCandidateHolder(importable, file, importElement, path, asName)
  }

  open fun getText(): String = "Import '${candidates.singleOrNull()?.presentableText ?: nameToImport}'"
  override fun getFamilyName(): String = "Import"

  /** The import goes before the file's first statement. */
  open fun createAction(): ImportFromExistingAction? =
    ImportFromExistingAction(startElement, candidates, nameToImport, null, isUseQualifiedImport, false)

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    createAction()?.execute()
  }
}

/** The auto-import fix as the editor offers it in its hint. */
open class AutoImportHintAction(val delegate: AutoImportQuickFix) : LocalQuickFix {
  override fun getFamilyName(): String = delegate.getFamilyName()
  override fun applyFix(project: Project, descriptor: ProblemDescriptor) = delegate.applyFix(project, descriptor)
}

/**
 * Adds the import of [name] for [target]: into an existing import of the source, else as a new import
 * statement before [insertBefore] (by default the file's first statement). Of several sources the first
 * is taken, where the IDE would let the person pick.
 */
class ImportFromExistingAction(private val target: PsiElement, private val sources: List<ImportCandidateHolder>, private val name: String,
                               private val insertBefore: PsiElement?, private val useQualified: Boolean, importLocally: Boolean) {
  fun execute() {
    val source = sources.firstOrNull() ?: return
    val file = target.containingFile
    val documents = PsiDocumentManager.getInstance(target.project)
    val document = documents.getDocument(file) ?: return
    val imported = source.importedName ?: name
    val importedAs = imported + (source.asName?.let { " as $it" } ?: "")
    val edits = mutableListOf<Pair<Int, (Int) -> Unit>>()
    fun qualify(qualifier: String) {
      edits += target.textRange.startOffset to { at -> document.insertString(at, "$qualifier.") }
    }
    val existing = source.importElement
    if (existing != null) {
      val statement = existing.parent
      if (statement is PyFromImportStatement) edits += statement.importElements.last().textRange.endOffset to { at -> document.insertString(at, ", $importedAs") }
      else qualify(existing.visibleName ?: return)
    }
    else {
      val path = source.path ?: return
      val parent = path.components.dropLast(1).joinToString(".")
      val statement = when {
        source.isModule && parent.isNotEmpty() -> "from $parent import $importedAs"
        source.isModule -> "import $path" + (source.asName?.let { " as $it" } ?: "")
        useQualified -> "import $path".also { qualify("$path") }
        else -> "from $path import $importedAs"
      }
      val anchor = insertBefore ?: file.children.firstOrNull { it is PyStatement }
      edits += (anchor?.textRange?.startOffset ?: 0) to { at -> document.insertString(at, "$statement\n") }
    }
    edits.sortedByDescending { it.first }.forEach { (at, edit) -> edit(at) }
    documents.commitDocument(document)
  }
}
