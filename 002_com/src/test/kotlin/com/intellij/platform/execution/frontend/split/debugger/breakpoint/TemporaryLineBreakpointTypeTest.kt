package com.intellij.platform.execution.frontend.split.debugger.breakpoint

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.jetbrains.thinclient.support.ThinClientSupport
import standin.host.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class TemporaryLineBreakpointTypeTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `offers the all-line variant only where a regular line breakpoint sits, and only on a thin client`() {
    val project = Host.openProject(dir.toString())
    // Two lines, so the regular and the temporary breakpoint each get their own.
    val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("a.py"), "x = 1\ny = 2\n"))!!
    // The cast is unchecked because the extension list holds breakpoint types with unknown
    // properties. single() fails if the id is missing or repeated.
    @Suppress("UNCHECKED_CAST")
    val type = XBreakpointType.EXTENSION_POINT_NAME.extensionList.single { it.id == "ThinClientTempBreakpointType" }
      as XLineBreakpointType<XBreakpointProperties<*>>

    // Same file and line with only the switch changed, so the result depends on thin-client
    // support alone. Support stays on for the rest of the test.
    ThinClientSupport.instance.setEnabled(false)
    assertFalse(type.canPutAt(file, 0, project))
    ThinClientSupport.instance.setEnabled(true)
    assertTrue(type.canPutAt(file, 0, project))

    // A minimal line type with no properties that borrows the temporary type's icon. Its own id
    // keeps it apart from the temporary type.
    val regular = object : XLineBreakpointType<XBreakpointProperties<*>>("python-line", "Python") {
      override fun getEnabledIcon() = type.getEnabledIcon()
      override fun createBreakpointProperties(file: com.intellij.openapi.vfs.VirtualFile, line: Int) = null
    }
    // Lines are zero-based: the regular breakpoint is on "y = 2" and the temporary one on "x = 1".
    XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(regular, file.url, 1, null)
    XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(type, file.url, 0, null)

    // single() requires exactly one variant on the regular breakpoint's line, and it must be the
    // all-line one.
    val onRegular = type.computeVariants(project, XSourcePosition(file, 1)).single()
    assertTrue(onRegular is XLineBreakpointType<*>.XLineBreakpointAllVariant)
    // a temporary breakpoint alone does not count
    val onTemporary = type.computeVariants(project, XSourcePosition(file, 0))
    // The temporary breakpoint's line still gets one variant, just not the all-line one.
    assertEquals(1, onTemporary.size)
    assertFalse(onTemporary.single() is XLineBreakpointType<*>.XLineBreakpointAllVariant)
    Host.closeProject(project)
  }
}
