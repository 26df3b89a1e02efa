// Stand-in for the host (notebooks plug-in, outputs): called members only.
package org.jetbrains.plugins.notebooks.editor.outputs.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Keeps the editor's scrolling position over output changes; the stand-in's editors don't scroll. */
fun markScrollingPosition(file: VirtualFile, project: Project) {}
