/*
 * Defines a thin-client line breakpoint type that shows an animated icon and carries no
 * properties. Placement depends only on thin-client support being available. When a non-temporary
 * line breakpoint already sits on the same file and line, it offers one combined variant;
 * otherwise the base class computes the variants.
 */
package com.intellij.platform.execution.frontend.split.debugger.breakpoint

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.jetbrains.thinclient.support.ThinClientSupport
import javax.swing.Icon

internal class TemporaryLineBreakpointType : XLineBreakpointType<XBreakpointProperties<*>>("ThinClientTempBreakpointType", "") {
    override fun getEnabledIcon(): Icon {
        return AnimatedIcon.Default()
    }

    /**
     * No properties object is built, whatever the file or line.
     */
    override fun createBreakpointProperties(file: VirtualFile, line: Int): XBreakpointProperties<*>? {
        return null
    }

    override fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean {
        // File, line and project are ignored.
        return ThinClientSupport.isAvailable()
    }

    override fun computeVariants(project: Project, position: XSourcePosition): List<XLineBreakpointVariant> {
        // Offer the temporary variant only where a regular line breakpoint already sits on this line
        val shouldReturn = XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints.any{br -> (br is XLineBreakpoint<*>) && br.type !is TemporaryLineBreakpointType && br.fileUrl == position.file.url && br.line == position.line}

        if (shouldReturn) return listOf(object : XLineBreakpointAllVariant(position) {})
        return super.computeVariants(project, position)
    }
}
