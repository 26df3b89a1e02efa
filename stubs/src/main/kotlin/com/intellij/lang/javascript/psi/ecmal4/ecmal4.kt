// Stand-in for the host (JavaScript plug-in, PSI): called members only.
package com.intellij.lang.javascript.psi.ecmal4

import com.intellij.psi.PsiElement

/** A class declaration. */
interface JSClass : PsiElement
