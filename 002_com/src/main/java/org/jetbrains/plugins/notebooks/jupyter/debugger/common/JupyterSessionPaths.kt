// Stand-in for the host (Jupyter plug-in, debug sessions): called members only. Kept in 002_com: it
// takes the project's BackedNotebookVirtualFile.
package org.jetbrains.plugins.notebooks.jupyter.debugger.common

import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

/** The session path of a notebook file. */
fun JupyterSessionPath(file: BackedNotebookVirtualFile): JupyterSessionPath = JupyterSessionPath(file.virtualFile)
