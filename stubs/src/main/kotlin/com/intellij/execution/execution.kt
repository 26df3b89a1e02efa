// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution

import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

/** Runs run configurations (Run, Debug, ...). */
open class Executor(val id: String)

/** A place that a test or a stack line points at. */
abstract class Location<E : PsiElement> {
  abstract val psiElement: E
  abstract fun getNavigatable(): Navigatable?
}

open class PsiLocation<E : PsiElement>(override val psiElement: E) : Location<E>() {
  override fun getNavigatable(): Navigatable? = psiElement as? Navigatable
}

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
