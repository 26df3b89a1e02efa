package org.jetbrains.plugins.notebooks.jupyter.connections

import com.intellij.openapi.module.Module

/** A server that the IDE starts for [module], serving the folder [path]. */
data class JupyterManagedServerConfiguration(val module: Module, val path: String, val displayName: String)
