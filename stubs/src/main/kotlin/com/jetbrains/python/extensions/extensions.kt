// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.extensions

import com.intellij.psi.util.QualifiedName
import com.intellij.psi.PsiFile
import com.jetbrains.python.nameResolver.FQNamesProvider
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.impl.PyClassImpl
import com.jetbrains.python.psi.impl.PyResolver
import com.jetbrains.python.psi.types.TypeEvalContext

/** Whether a base of the class, as named after the file's imports, is one of the provider's names. */
fun PyClass.inherits(context: TypeEvalContext?, provider: FQNamesProvider): Boolean =
  (this as? PyClassImpl)?.superClassNames.orEmpty().any { it in provider.names }

/** The module name of the file, as seen from the project's folder or the interpreter's paths. */
val PsiFile.qName: QualifiedName? get() = (this as? PyFile)?.let { PyResolver.qName(it.project, it.virtualFile) }

/** The last components of the provider's names, each once. */
val FQNamesProvider.shortNames: List<String> get() = names.map { it.substringAfterLast('.') }.distinct()
