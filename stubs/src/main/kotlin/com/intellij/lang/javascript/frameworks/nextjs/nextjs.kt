// Stand-in for the host (JavaScript plug-in, Next.js support): called members only.
package com.intellij.lang.javascript.frameworks.nextjs

import com.intellij.psi.PsiElement
import java.nio.file.Files
import java.nio.file.Paths

/** Whether the element's project uses Next.js: its package.json names the "next" package. */
fun isNextJsContext(element: PsiElement): Boolean {
  val packageJson = element.project.basePath?.let { Paths.get(it, "package.json") }?.takeIf { Files.isRegularFile(it) } ?: return false
  return Regex("\"next\"\\s*:").containsMatchIn(Files.readString(packageJson))
}
