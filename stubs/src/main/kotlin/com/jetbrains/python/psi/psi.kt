// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** An element of a Python tree. */
interface PyElement : PsiElement

/** A literal: a string, number, ... */
interface PyLiteralExpression : PyElement

/** The tree of a Python file. */
interface PyFile : PyElement, PsiFile
