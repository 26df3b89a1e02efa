// Stand-in for the host (Node.js support): called members only.
package com.intellij.javascript.nodejs.interpreter

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/** A Node.js interpreter that runs the project's scripts. */
interface NodeJsInterpreter

/** The project's Node.js interpreter, as set in its settings. */
class NodeJsInterpreterManager private constructor() {
  var interpreter: NodeJsInterpreter? = null

  companion object {
    private val KEY = Key.create<NodeJsInterpreterManager>("node interpreter")

    @JvmStatic
    fun getInstance(project: Project): NodeJsInterpreterManager =
      synchronized(KEY) { project.getUserData(KEY) ?: NodeJsInterpreterManager().also { project.putUserData(KEY, it) } }
  }
}
