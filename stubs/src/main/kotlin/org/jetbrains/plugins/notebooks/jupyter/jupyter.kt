// Stand-in for the host (Jupyter plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import standin.host.HostLog

object JupyterBundle : com.intellij.DynamicBundle("messages.JupyterBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}

/** Tells the person (the host log) when a cell's outputs are cleared. */
class JupyterCustomizer private constructor() {
  fun onOutputCleared(file: VirtualFile, project: Project, cellIndex: Int) {
    HostLog.event("outputs cleared: ${file.name} cell $cellIndex")
  }

  companion object {
    private val instance = JupyterCustomizer()
    @JvmStatic
    fun getInstance(): JupyterCustomizer = instance
  }
}

interface NotebookMetadataLanguageProvider {
  object Utils {
    internal val LANGUAGE_KEY = Key.create<Language>("notebook.language")

    /** Keeps the notebook's language on its file. */
    fun setNotebookLanguage(file: VirtualFile, language: Language) = file.putUserData(LANGUAGE_KEY, language)
  }
}

/** The module whose interpreter runs the notebook's Jupyter server: the file's module. */
fun getModuleToRunJupyterServer(project: Project, file: VirtualFile): com.intellij.openapi.module.Module? =
  com.intellij.openapi.module.ModuleUtilCore.findModuleForFile(file, project)

/** Highlighting of a notebook's source text: Python highlighting, cell markers being comments. */
class JupyterSyntaxHighlighter : com.intellij.openapi.fileTypes.SyntaxHighlighter {
  private val python = com.jetbrains.python.highlighting.PyHighlighter(false)
  override fun getHighlightingLexer(): com.intellij.lexer.Lexer = python.getHighlightingLexer()
  override fun getTokenHighlights(tokenType: com.intellij.psi.tree.IElementType) = python.getTokenHighlights(tokenType)
}

/** The trees of a notebook file: one per language its cells hold. */
class JupyterFileViewProvider(override val virtualFile: com.intellij.openapi.vfs.VirtualFile,
                              override val allFiles: List<com.intellij.psi.PsiFile>) : com.intellij.psi.FileViewProvider {
  override fun getPsi(language: com.intellij.lang.Language): com.intellij.psi.PsiFile? = null
}

object JupyterFileViewProviderFactory {
  /** Makes the view of a notebook file (the back view, of its stored JSON, when [isBackProvider]). */
  interface Chooser {
    fun isApplicable(file: VirtualFile, isBackProvider: Boolean): Boolean
    fun createFileViewProvider(file: VirtualFile, language: Language?, manager: com.intellij.psi.PsiManager, eventSystemEnabled: Boolean): com.intellij.psi.FileViewProvider

    companion object {
      @JvmField
      val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<Chooser> =
        com.intellij.openapi.extensions.ExtensionPointName.create("org.jetbrains.plugins.notebooks.jupyterFileViewProviderChooser")
    }
  }
}

/** The stand-in's project has one module. */
fun Project.isMultipleModuleProject(): Boolean = com.intellij.openapi.module.ModuleManager.getInstance(this).modules.size > 1
