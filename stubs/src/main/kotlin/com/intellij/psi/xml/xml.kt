// Stand-in for the host (IDE platform, XML PSI): called members only.
package com.intellij.psi.xml

import com.intellij.psi.PsiElement

/** The value of an attribute of a tag. */
interface XmlAttributeValue : PsiElement {
  val value: String
}
