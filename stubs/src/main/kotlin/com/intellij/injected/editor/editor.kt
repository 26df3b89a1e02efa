// Stand-in for the host (IDE platform): called members only.
package com.intellij.injected.editor

/** The virtual file of a language fragment injected into a host file. */
abstract class VirtualFileWindow(path: java.nio.file.Path) : com.intellij.openapi.vfs.VirtualFile(path)
