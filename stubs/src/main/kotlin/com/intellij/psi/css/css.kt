// Stand-in for the host (CSS plug-in, PSI): called members only. Its "parser" finds the @import
// rules of a style sheet; nothing else of CSS.
package com.intellij.psi.css

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.PsiFileImpl

/** An @import rule: the URIs it names, resolved against the folder of its file. */
class CssImport(override val project: Project, override val containingFile: PsiFile, val uriStrings: Array<String>) : PsiElement {
  override fun accept(visitor: PsiElementVisitor) = if (visitor is CssElementVisitor) visitor.visitCssImport(this) else visitor.visitElement(this)

  fun resolve(): Array<PsiElement> {
    val dir = runCatching { containingFile.virtualFile?.parent }.getOrNull() ?: return emptyArray()
    return uriStrings.mapNotNull { uri ->
      LocalFileSystem.getInstance().findFileByNioFile(dir.toNioPath().resolve(uri).normalize())?.let { CssFile(project, it) }
    }.toTypedArray()
  }
}

open class CssElementVisitor : PsiElementVisitor() {
  open fun visitCssImport(cssImport: CssImport) = visitElement(cssImport)
}

/** The PSI of a style sheet: its @import rules (including those nested in other rules). */
class CssFile(project: Project, text: String, file: VirtualFile?) : PsiFileImpl(project, text, file) {
  constructor(project: Project, file: VirtualFile) : this(project, String(file.contentsToByteArray(), Charsets.UTF_8), file)

  override val children: Array<PsiElement> = IMPORT.findAll(text).map { m ->
    CssImport(project, this, m.groupValues[1].split(',').map { it.trim().trim('"', '\'') }.filter { it.isNotEmpty() }.toTypedArray())
  }.toList<PsiElement>().toTypedArray()

  companion object {
    private val IMPORT = Regex("""@import\s+(?:url\()?\s*((?:["'][^"']*["']\s*,?\s*)+|[^\s;)]+)""")
  }
}

class CssElementFactory private constructor(private val project: Project) {
  /** An @import of [path] in a file of its own. */
  fun createImport(path: String, language: Language): CssImport = CssFile(project, "@import \"$path\";", null).children.single() as CssImport

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CssElementFactory = CssElementFactory(project)
  }
}
