// Stand-in for the host (JavaScript debugger): called members only.
package com.intellij.javascript.debugger.scripts

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import java.nio.file.Paths

/** A script of the VM that has no file of its own: the debugger shows its source as a file. */
class VmScriptFile(val script: Script) : VirtualFile(Paths.get(script.url.path)) {
  class Script(val url: Url)
}
