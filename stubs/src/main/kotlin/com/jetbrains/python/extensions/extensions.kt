// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.extensions

import com.jetbrains.python.nameResolver.FQNamesProvider
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyClassImpl
import com.jetbrains.python.psi.types.TypeEvalContext

/** Whether a base of the class, as named after the file's imports, is one of the provider's names. */
fun PyClass.inherits(context: TypeEvalContext?, provider: FQNamesProvider): Boolean =
  (this as? PyClassImpl)?.superClassNames.orEmpty().any { it in provider.names }
