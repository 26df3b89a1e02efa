// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.extensions

import com.intellij.psi.util.QualifiedName
import com.intellij.psi.PsiFile
import com.jetbrains.python.nameResolver.FQNamesProvider
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.impl.PyResolverAccess

/** The module name of the file, as seen from the project's folder or the interpreter's paths. */
val PsiFile.qName: QualifiedName? get() = (this as? PyFile)?.let { PyResolverAccess.qName(it) }

/** The last components of the provider's names, each once. */
val FQNamesProvider.shortNames: List<String> get() = names.map { it.substringAfterLast('.') }.distinct()
