// Stand-in for the host (Node.js support): called members only.
package com.intellij.javascript.nodejs.interpreter.local

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter

/** A node executable on this machine. */
class NodeJsLocalInterpreter(interpreterSystemDependentPath: String) : NodeJsInterpreter
