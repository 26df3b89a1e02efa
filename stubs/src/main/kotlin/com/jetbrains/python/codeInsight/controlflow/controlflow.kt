// Stand-in for the host (Python plug-in, control flow): called members only.
package com.jetbrains.python.codeInsight.controlflow

import com.intellij.psi.PsiElement

/** An element that opens a scope of names: a file, a function, a class or a lambda. */
interface ScopeOwner : PsiElement
