// Stand-in for the host (debugger frames of the IDE platform): called members only.
package com.intellij.xdebugger.frame

open class XStackFrame

open class XExecutionStack(val displayName: String)

open class XSuspendContext(val activeExecutionStack: XExecutionStack?)

/** A value shown in the debugger's variables tree. */
abstract class XValue
