// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition
import javax.swing.Icon

abstract class XBreakpointProperties<T>

interface XBreakpoint<P : XBreakpointProperties<*>> {
  val type: XBreakpointType<*, *>
  val properties: P? get() = null
}

interface XLineBreakpoint<P : XBreakpointProperties<*>> : XBreakpoint<P> {
  val fileUrl: String
  val line: Int
}

abstract class XBreakpointType<B : XBreakpoint<P>, P : XBreakpointProperties<*>>(val id: String, val title: String) {
  abstract fun getEnabledIcon(): Icon

  companion object {
    @JvmField
    val EXTENSION_POINT_NAME: ExtensionPointName<XBreakpointType<*, *>> = ExtensionPointName("com.intellij.xdebugger.breakpointType")
  }
}

/** A breakpoint type set on lines; [computeVariants] gives the kinds offered at a position. */
abstract class XLineBreakpointType<P : XBreakpointProperties<*>>(id: String, title: String) :
  XBreakpointType<XLineBreakpoint<P>, P>(id, title) {
  abstract fun createBreakpointProperties(file: VirtualFile, line: Int): P?
  open fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean = false
  open fun computeVariants(project: Project, position: XSourcePosition): List<XLineBreakpointVariant> = listOf(XLineBreakpointVariant())

  /** A breakpoint on the whole line. */
  open inner class XLineBreakpointVariant {
    val type: XLineBreakpointType<P> get() = this@XLineBreakpointType
  }

  /** A breakpoint on every place of the line. */
  abstract inner class XLineBreakpointAllVariant(val position: XSourcePosition) : XLineBreakpointVariant()
}

/** The breakpoints of a project. */
class XBreakpointManager {
  private val breakpoints = mutableListOf<XBreakpoint<*>>()

  val allBreakpoints: Array<XBreakpoint<*>> get() = synchronized(breakpoints) { breakpoints.toTypedArray() }

  fun <P : XBreakpointProperties<*>> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P?): XLineBreakpoint<P> {
    val breakpoint = object : XLineBreakpoint<P> {
      override val type = type
      override val fileUrl = fileUrl
      override val line = line
      override val properties = properties
    }
    synchronized(breakpoints) { breakpoints += breakpoint }
    return breakpoint
  }
}

/** Tells the debugged process about the breakpoints of one type. */
abstract class XBreakpointHandler<B : XBreakpoint<*>>(val breakpointTypeClass: Class<out XBreakpointType<*, *>>) {
  abstract fun registerBreakpoint(breakpoint: B)
  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)

  @Suppress("UNCHECKED_CAST")
  internal fun registerBreakpointUnchecked(breakpoint: XBreakpoint<*>) = registerBreakpoint(breakpoint as B)
}
