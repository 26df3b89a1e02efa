// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.evaluation

/** Evaluates expressions typed by the user in a frame. */
abstract class XDebuggerEvaluator

/** Makes the editors in which the user types expressions to evaluate. */
abstract class XDebuggerEditorsProvider
