/*
 * Lists a notebook kernel's globals as debugger values by running a Python helper on the kernel
 * and parsing the JSON line it prints. loadLoadFrame sends the helper code through
 * JupyterMessageResultWaiter and collects stdout as it arrives. It blocks until the kernel
 * replies, then builds one PyDebugValue per listed variable. The values policy is cached in
 * loadValues and changes only through updateLoadingPolicy; the simplified-view setting is read
 * fresh on every call.
 */
package com.intellij.jupyter.py.variables

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerSettings
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.ValuesPolicy
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionTask
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterMessageResultWaiter

/**
 * The frame of a notebook's kernel: its global variables, read by running a listing on the kernel.
 * The simplified view leaves out modules, functions and classes; under the on-demand policy only
 * names and types are read, not the values' texts.
 */
open class JupyterVarsFrameAccessor(private val project: Project, private val notebookFile: VirtualFile) : PyFrameAccessor {
  /**
   * Read by every loadFrame and written by updateLoadingPolicy; it is volatile so a write is seen
   * by the next load on any thread.
   */
  @Volatile
  private var loadValues = PyDebuggerSettings.getInstance().valuesPolicy != ValuesPolicy.ON_DEMAND

  /** Takes the values policy chosen in the settings. */
  fun updateLoadingPolicy() {
    loadValues = PyDebuggerSettings.getInstance().valuesPolicy != ValuesPolicy.ON_DEMAND
  }

  /**
   * Returns null on any failure: the execution throws, the kernel reports an error status, or no
   * JSON line is printed.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    // Python boolean literals are passed because the flags are spliced into the code text.
    val simplified = if (PyDebuggerSettings.getInstance().isSimplifiedView) "True" else "False"
    val output = StringBuilder()
    // The helper is defined, called, then deleted, so it does not stay in the kernel's globals;
    // its leading underscore also keeps it out of its own listing.
    val code = LISTING + "\n__jupyter_vars($simplified, ${if (loadValues) "True" else "False"}); del __jupyter_vars"
    // runBlocking holds the calling thread until the kernel answers; runCatching turns any
    // exception into null.
    val reply = runCatching {
      runBlocking {
        // Stdout chunks may arrive on another thread, so appends and the final read both lock the
        // same builder.
        JupyterMessageResultWaiter(project, notebookFile, code, { synchronized(output) { output.append(it) } }, null)
          .executeAndWait(JupyterExecutionTask.Options(showEvaluationResult = false, writeToHistory = false, recordExecution = false))
      }
    }.getOrNull() ?: return null
    // An "error" status means the helper raised, so no list is built.
    if (reply.messageContent.path("status").asText() != "ok") return null
    // Only the last line that starts with "[" counts: output "hi\n[[\"a\",\"int\",\"1\",false]]\n"
    // gives the second line, and other printed text is skipped.
    val line = synchronized(output) { output.lines().lastOrNull { it.startsWith("[") } } ?: return null
    val list = XValueChildrenList()
    // Each entry is the array [name, type name, repr text or null, failed] that the helper prints.
    for (entry in ObjectMapper().readTree(line)) {
      val name = entry[0].asText()
      // A JSON null text, which the helper sends when values are not loaded, becomes a Kotlin
      // null. The failed flag is passed last.
      list.add(PyDebugValue(name, entry[1].asText(), this, name, entry[2].takeUnless { it.isNull }?.asText(), entry[3].asBoolean()))
    }
    return list
  }

  /**
   * In the helper, repr is cut to 1000 characters. A repr that raises becomes "ExceptionType:
   * message" with failed set to True.
   */
  private companion object {
    /** Prints the kernel's variables as JSON: [name, type, text or null, reading failed]. */
    val LISTING = """
      def __jupyter_vars(simplified, values):
          import json, types
          hidden = (types.ModuleType, types.FunctionType, types.BuiltinFunctionType, type)
          try:
              kernel_names = get_ipython().user_ns_hidden
          except NameError:
              kernel_names = {}
          out = []
          for k, v in list(globals().items()):
              # The names %who leaves out: private ones and those the kernel put there itself.
              if k.startswith('_') or (k in kernel_names and kernel_names[k] is v):
                  continue
              if simplified and isinstance(v, hidden):
                  continue
              text, failed = None, False
              if values:
                  try:
                      text = repr(v)[:1000]
                  except Exception as e:
                      text, failed = '%s: %s' % (type(e).__name__, e), True
              out.append([k, type(v).__name__, text, failed])
          print(json.dumps(out))
    """.trimIndent()
  }
}
