// Stand-in for the host (IDE platform, inspections): called members only, and the daemon's pass that
// runs the local inspections registered for a file's language.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import standin.host.PluginRegistry

/** A problem an inspection found, at [psiElement]: the fixes offered. */
interface ProblemDescriptor {
  val psiElement: PsiElement?
  val fixes: Array<out LocalQuickFix>? get() = null
}

/** The problems an inspection reports on a file. */
class ProblemsHolder internal constructor() {
  val results: MutableList<ProblemDescriptor> = mutableListOf()

  fun registerProblem(element: PsiElement, descriptionTemplate: String, vararg fixes: LocalQuickFix) {
    results += object : ProblemDescriptor {
      override val psiElement = element
      override val fixes = fixes
    }
  }
}

abstract class LocalInspectionTool {
  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor
}

/** The local inspections' pass: each `localInspection` registered for the file's language (or one it is a dialect of) visits every element. */
object InspectionEngine {
  @JvmStatic
  fun inspect(file: PsiFile): List<ProblemDescriptor> {
    val languages = generateSequence(file.language) { it.baseLanguage }.map { it.id }.toList()
    val holder = ProblemsHolder()
    for (reg in PluginRegistry.extensionsOf("com.intellij.localInspection").filter { it.attributes["language"] in languages }) {
      val visitor = (PluginRegistry.instantiate(reg, file.project) as LocalInspectionTool).buildVisitor(holder, true)
      fun walk(e: PsiElement) { e.accept(visitor); e.children.forEach(::walk) }
      walk(file)
    }
    return holder.results
  }
}

/** A fix offered for a problem. */
interface LocalQuickFix {
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
  fun startInWriteAction(): Boolean = true
  fun getElementToMakeWritable(currentFile: PsiFile): PsiElement? = currentFile
}
