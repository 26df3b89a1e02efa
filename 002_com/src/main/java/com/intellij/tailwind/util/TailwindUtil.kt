/*
 * Tells whether a package.json depends on tailwindcss by searching its UTF-8 text for the quoted
 * key followed by a colon.
 */
package com.intellij.tailwind.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object TailwindUtil {
  /** Whether [packageJson] depends on the tailwindcss package. */
  @JvmStatic
  fun isTailwindProject(project: Project, packageJson: VirtualFile): Boolean =
    Regex("\"tailwindcss\"\\s*:").containsMatchIn(String(packageJson.contentsToByteArray(), Charsets.UTF_8))
}
