// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.vfs.VirtualFile

/** A notebook backed by a file on disk (or a server). */
data class BackedNotebookVirtualFile(val file: VirtualFile)
