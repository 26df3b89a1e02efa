// Stand-in for the host (script debugger): called members only.
package org.jetbrains.debugger.frame

import com.intellij.xdebugger.frame.XStackFrame
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Vm

/** A VM's call frame in the debugger's frames list. */
class CallFrameView(val callFrame: CallFrame, val vm: Vm?) : XStackFrame()
