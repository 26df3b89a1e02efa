package com.intellij.python.endpoints

import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.types.PyType
import org.jetbrains.annotations.ApiStatus

/** Tells a framework's routers: from the call that creates one while indexing, or from a variable's type once resolved. */
@ApiStatus.Internal
interface RouterResolver {
  fun dumbResolve(callExpression: PyCallExpression): Router?
  fun smartResolve(targetExpression: PyTargetExpression, type: PyType?): Router?
}

/** A top-level name of an indexed file and the element that binds it. */
@ApiStatus.Internal
data class Variable(val objectUID: ObjectUID, val pyElement: PsiElement)
