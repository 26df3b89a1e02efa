package org.jetbrains.plugins.notebooks.core.impl.file

import com.intellij.openapi.vfs.VirtualFile

/** The origin file of a notebook file; any other file is its own origin. */
fun VirtualFile.getOriginFile(): VirtualFile = getOriginFile(this)
