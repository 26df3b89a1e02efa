// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor

/** The event's editor when it shows a notebook. */
fun AnActionEvent.getEditor(): Editor? = dataContext.getJupyterEditor()

/** The notebook file this editor shows; the editor must show one. */
fun Editor.getNotebookFile(): BackedNotebookVirtualFile =
  BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: error("not a notebook editor: $virtualFile")

fun DataContext.getJupyterEditor(): Editor? =
  getData(CommonDataKeys.EDITOR)?.takeIf { BackedNotebookVirtualFile.isBacked(it.virtualFile) }

/** The notebook of the context: its editor's, else its file's. */
fun DataContext.getJupyterNotebookFile(): BackedNotebookVirtualFile? =
  getJupyterEditor()?.getNotebookFile() ?: BackedNotebookVirtualFile.takeIfBacked(getData(CommonDataKeys.VIRTUAL_FILE))
