// Stand-in for the host (Jupyter plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.util.Key

/** On an origin `.ipynb` file: its notebook file (a BackedNotebookVirtualFile of the plug-in). */
val NOTEBOOK_VIRTUAL_FILE_KEY: Key<Any> = Key.create("NOTEBOOK_VIRTUAL_FILE_KEY")
