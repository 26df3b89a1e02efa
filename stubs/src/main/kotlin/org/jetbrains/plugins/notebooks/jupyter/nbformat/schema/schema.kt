// Stand-in for the host (Jupyter plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.nbformat.schema

/** The nbformat version of a notebook, e.g. 4.5 (major 4, minor 5). */
data class JupyterNotebookSchemaVersion(val major: Int, val minor: Int)
