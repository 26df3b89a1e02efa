/*
 * Builds a debugger stack frame for notebook debugging. It maps frame positions in per-cell debug
 * files back to notebook lines and evaluates expressions through a Python evaluator. It fills the
 * variables view with an exception entry first, then scope variables with duplicates removed, and
 * puts special variables in a bottom group. Filling the variables view needs a paused thread, and
 * that work runs inside a command submitted to the command processor.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.icons.AllIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapEvaluationResult
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.DapThreadState
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.xdebugger.DefaultDapXStackFrame
import com.intellij.python.dap.xdebugger.PythonDapEvaluator
import com.intellij.python.dap.xdebugger.PythonDapNamingScheme
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XDebuggerBundle
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import java.util.LinkedHashSet

/** DAP stack frame for Jupyter notebooks. Maps debug cell positions back to the notebook and evaluates expressions with the Python evaluator. */
class JupyterDapXStackFrame(
  override val factory: JupyterDapXDebuggerPresentationFactory,
  commandProcessor: DapCommandProcessor,
  thread: DapThread,
  frame: DapStackFrame,
  private val notebookFile: VirtualFile,
  private val breakpointHandler: JupyterPyDapExceptionBreakpointHandler,
  private val currentlyExecutingCell: NotebookIntervalPointer,
  private val namingScheme: PythonDapNamingScheme,
) : DefaultDapXStackFrame(factory, commandProcessor, thread, frame) {

  /**
   * Lazy, so the evaluator is built on the first getEvaluator call and then reused for this frame.
   */
  private val pythonEvaluator: XDebuggerEvaluator by lazy {
    PythonDapEvaluator(factory.project, commandProcessor, factory, frame)
  }

  override fun getEvaluator(): XDebuggerEvaluator = pythonEvaluator

  override fun getSourcePosition(): XSourcePosition? {
    val source = frame.source ?: return super.getSourcePosition()
    val path = source.path

    // When the handler finds no cell for this path, the base class resolves the position instead.
    val cellInterval = breakpointHandler.getCellIntervalForDebugFile(path, currentlyExecutingCell)
                       ?: return super.getSourcePosition()

    // If the cell pointer no longer resolves, the frame has no position at all; it does not fall
    // back to the base class.
    val interval = cellInterval.get() ?: return null

    val lines = interval.lines ?: return null
    val cellLine = lines.first
    val notebookLine = cellLine + frame.startPosition.line

    return XDebuggerUtil.getInstance().createPosition(notebookFile, notebookLine)
  }

  override fun computeChildren(node: XCompositeNode) {
    val threadState = thread.state
    // Scopes and exception info are read from the paused state, so any other state reports an
    // error instead.
    if (threadState !is DapThreadState.Paused) {
      node.setErrorMessage(XDebuggerBundle.message("debugger.frames.dialog.message.not.available.for.unsuspended"))
      return
    }

    // The receiver `this` of this block is passed to evaluate, scopes and variables calls below.
    commandProcessor.submitCommand {
      // Add exception info first
      val exceptionInfo = threadState.exceptionInfo
      // With an evaluate name, the exception object becomes an expandable child; without one, only
      // its message is shown.
      val exceptionGetterExpression = exceptionInfo?.rawDetails?.evaluateName
      if (exceptionGetterExpression != null) {
        val evaluationResult = frame.evaluate(this, exceptionGetterExpression)
        if (evaluationResult is DapEvaluationResult.Success) {
          // The last flag is false because scope variables are still to be added.
          node.addChildren(XValueChildrenList.singleton(
            factory.createValue(commandProcessor, evaluationResult.variable, AllIcons.Nodes.ExceptionClass)
          ), false)
        }
      }
      else {
        exceptionInfo?.message?.let {
          node.setMessage(it, AllIcons.Nodes.ExceptionClass, SimpleTextAttributes.ERROR_ATTRIBUTES, null)
        }
      }

      // Add variables from scopes
      val scopes = frame.scopes(this)

      val childrenList = XValueChildrenList()
      val specialVariablesList = mutableListOf<DapVariable>()
      val seenVariableNames = LinkedHashSet<String>()

      for (scope in scopes) {
        for (variable in scope.variables(this)) {
          // The first occurrence of a name wins, so a variable in an earlier scope hides later
          // ones with the same name.
          if (seenVariableNames.contains(variable.name)) continue
          seenVariableNames.add(variable.name)

          if (isSpecialVariable(variable.name)) {
            specialVariablesList.add(variable)
          }
          else {
            val value = factory.createValue(commandProcessor, variable)
            // The value's name is lowercased so the prefix checks below ignore case.
            val varName = value.name.lowercase()
            if (!varName.startsWith("special variables") &&
                !varName.startsWith("protected variables") &&
                !varName.startsWith("protected attributes")) {
              childrenList.add(value)
            }
          }
        }
      }

      // The list counts as complete here only when no special group follows.
      node.addChildren(childrenList, specialVariablesList.isEmpty())

      if (specialVariablesList.isNotEmpty()) {
        val specialVarsGroup = JupyterSpecialVariablesGroup(factory, commandProcessor, specialVariablesList)
        val groupList = XValueChildrenList()
        groupList.addBottomGroup(specialVarsGroup)
        node.addChildren(groupList, true)
      }
    }
  }

  /**
   * Checks if a variable should be treated as "special" (placed into a separate group).
   * Includes:
   * - Internal variables (_pydevd_bundle, pydev_jupyter_vars)
   * - Names containing a space, unless they contain "special variables"
   */
  private fun isSpecialVariable(name: String): Boolean {
    // "my var" is special, "special variables" is not, and "x" is not.
    return name == "_pydevd_bundle" || name == "pydev_jupyter_vars" ||
           (name.contains(" ") && !name.contains("special variables"))
  }
}
