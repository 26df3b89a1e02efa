// Stand-in for the host (script debugger): called members only.
package org.jetbrains.debugger

import com.intellij.icons.NamedIcon
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.xdebugger.frame.XValue
import org.jetbrains.concurrency.Promise
import javax.swing.Icon

object ScriptDebuggerUrls {
  @JvmStatic
  fun newLocalFileUrl(path: String): Url = Urls.newLocalFileUrl(path)
}

enum class ValueType { OBJECT, NUMBER, STRING, FUNCTION, BOOLEAN, ARRAY, NULL, UNDEFINED, SYMBOL, BIGINT }

/** A value in the debugged VM: its type and its text. */
open class Value(val type: ValueType, val valueString: String?)

/** A named value of a scope. */
class Variable(val name: String, val value: Value?)

class EvaluateResult(val value: Value)

/** Evaluates expressions in the VM, in one frame or the global scope. */
fun interface EvaluateContext {
  fun evaluate(expression: String): Promise<EvaluateResult>
}

/** A frame of the VM's stack. */
interface CallFrame

/** Pauses and resumes the VM. */
interface SuspendContextManager

/** The debugged VM. */
class Vm(val suspendContextManager: SuspendContextManager)

/** What the debugger's views know of the session: the VM, while one is attached. */
interface DebuggerViewSupport {
  val vm: Vm?
}

/** A variable shown in the debugger's tree; its value is evaluated again by its expression. */
class VariableView(val variable: Variable, val evaluateContext: EvaluateContext) : XValue() {
  val evaluationExpression: String? get() = variable.name

  companion object {
    /** The icon of a value of [value]'s type. */
    @JvmStatic
    fun getIcon(value: Value): Icon = NamedIcon("Debugger.Value.${value.type}")
  }
}
