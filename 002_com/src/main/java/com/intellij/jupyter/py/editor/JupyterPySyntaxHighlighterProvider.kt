/*
 * Supplies the syntax highlighter for Python notebooks. A missing file or notebook defaults to
 * Python, and the factory for the resolved language then builds the highlighter.
 */
package com.intellij.jupyter.py.editor

import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.highlighting.PySyntaxHighlighterFactory
import org.jetbrains.plugins.notebooks.core.api.editor.JupyterSyntaxHighlighterProvider
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook

class JupyterPySyntaxHighlighterProvider : JupyterSyntaxHighlighterProvider {
  override fun getSyntaxHighlighter(project: Project?, file: VirtualFile?): SyntaxHighlighter? {
    // A null file or a file without a notebook is treated as Python.
    val language = file?.getNotebook()?.language ?: PythonLanguage.INSTANCE
    // Notebooks in other languages get no highlighter from this provider; the notebook's Python
    // dialect counts as Python.
    if (!language.isKindOf(PythonLanguage.INSTANCE)) return null
    val factory = SyntaxHighlighterFactory.getLanguageFactory().forLanguage(language)
    // The plain Python factory yields its console highlighter; other Python-kind factories use
    // their regular highlighter.
    return if (factory is PySyntaxHighlighterFactory) factory.getConsoleSyntaxHighlighter(project, file)
           else factory.getSyntaxHighlighter(project, file)
  }
}
