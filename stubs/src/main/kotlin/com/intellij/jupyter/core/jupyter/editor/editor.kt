// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile

/** The notebook editor of an .ipynb file: [editor] shows the notebook's cells. */
class JupyterFileEditor(override val file: VirtualFile, val editor: Editor) : FileEditor
