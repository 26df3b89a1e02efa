package org.jetbrains.plugins.notebooks.core.api.lang

/**
 * Private, so only code in this file can refer to this identifier.
 */
private const val ID = "org.jetbrains.plugins.notebooks.notebookSpecification"
