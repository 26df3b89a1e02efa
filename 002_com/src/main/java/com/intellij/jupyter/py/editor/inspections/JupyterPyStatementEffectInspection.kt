package com.intellij.jupyter.py.editor.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.jupyter.py.editor.inspections.quickfix.StatementEffectSplitCellQuickFix
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyExpressionStatement
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyStatement
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterTemplateTypes

/**
 * A statement without effect in a notebook: an expression with no call in it, at the top level of a
 * cell. As the cell's last statement its value is shown; followed by another statement of its cell
 * it does nothing, and the fix splits the cell after it.
 */
class JupyterPyStatementEffectInspection : LocalInspectionTool() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) {
      if (element !is PyExpressionStatement || element.parent !is PyFile) return
      if (PsiTreeUtil.findChildOfType(element.expression, PyCallExpression::class.java, false) != null) return
      val next = generateSequence(element.nextSibling) { it.nextSibling }
        .firstOrNull { it is PyStatement || it.node?.elementType == JupyterTemplateTypes.OUTER }
      if (next is PyStatement) {
        holder.registerProblem(element, JupyterPyBundle.message("INSP.statement.effect"), StatementEffectSplitCellQuickFix())
      }
    }
  }
}
