// Stand-in for the host (Node.js support): called members only.
package com.intellij.javascript.nodejs.interpreter.wsl

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter

/** A node executable in a WSL distribution. */
class WslNodeInterpreter(distributionId: String, val path: String) : NodeJsInterpreter
