// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.frame

/** A value shown in the debugger's variables tree. */
abstract class XValue
