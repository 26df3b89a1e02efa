/*
 * Produces the text that the Jupyter indexers lex and parses raw notebook JSON into a notebook
 * model. Both functions return null rather than throwing, and callers treat null as nothing to
 * index.
 */
package com.intellij.jupyter.py.index

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.notebook.editor.BackFileViewProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.findDocument
import com.intellij.util.indexing.FileContent
import org.jetbrains.plugins.notebooks.getJackson
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookSchemaFactory

object JupyterFileUtils {
  fun getSourceForIndex(inputData: FileContent): CharSequence? {
    if (!JupyterIndexRegistry.isEnabled()) return null
    // The front notebook is either the indexed file itself or a notebook linked from a backing
    // file through the front-file key.
    val frontFile = inputData.file as? NotebookVirtualFile
                    ?: inputData.file.getUserData(BackFileViewProvider.FRONT_FILE_KEY) as? NotebookVirtualFile
    // Order of preference: a notebook file's own text, then the open document of its front file,
    // then the raw content parsed as notebook JSON and turned into source.
    return if (inputData.file is NotebookVirtualFile) inputData.contentAsText else frontFile?.findDocument()?.text ?: readNotebook(inputData.fileName, inputData.contentAsText)?.asSource()
  }

  fun readNotebook(fileName: String, text: CharSequence): JupyterNotebookBase? = try {
    val node = getJackson().readTree(text.toString()) as? ObjectNode
    // Valid JSON whose top level is not an object, such as an array, gives null.
    if (node == null) null
    else JupyterNotebookBase(node, JupyterNotebookSchemaFactory.createSchema(node))
  }
  catch (t: Throwable) {
    Logger.getInstance(JupyterFileUtils::class.java).info("Cannot read file $fileName", t)
    null
  }
}
