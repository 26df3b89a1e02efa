/*
 * Resolves debug adapter source paths to registered Jupyter cell files first, and falls back to
 * the default resolver for any other path.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DefaultDapVirtualFileResolver
import java.util.concurrent.ConcurrentHashMap

class JupyterDapVirtualFileResolver : DefaultDapVirtualFileResolver() {
    private val pathToFile = ConcurrentHashMap<String, JupyterDebugCellFile>()

    fun register(file: JupyterDebugCellFile) {
        // Keyed by sourcePath in a concurrent map; registering a second file with the same path
        // replaces the first.
        pathToFile[file.sourcePath] = file
    }

    override fun resolve(path: String): VirtualFile? {
        // registered Jupyter cell file
        val jupyterFile = pathToFile[path]
        if (jupyterFile != null) return jupyterFile

        return super.resolve(path)
    }
}
