/*
 * Drives the "JupyterDebugAction" editor action against a notebook whose kernel is a
 * JupyterNotebookSession that answers every request with "ok". The test then reads back the
 * execute requests the action sent, as logged in HostLog. A second test checks
 * JupyterPositionConverter and JupyterDebugCellIdManager directly. It maps a notebook line to a
 * cell id and a cell-relative line, and then maps that back.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeader
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterEditorActionsUtils
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterMessageResultWaiter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import standin.host.HostLog
import java.nio.file.Files
import java.nio.file.Path

class JupyterDebugActionTest {
  /**
   * Writes a two-cell notebook. The second cell's source starts with an empty line, followed by "x
   * = 1" and "y = x + 1".
   */
  private fun notebook(folder: Path): Path = folder.resolve("a.ipynb").also {
    Files.writeString(it, """{"cells": [
      {"cell_type": "code", "execution_count": null, "metadata": {}, "outputs": [], "source": ["z = 0"]},
      {"cell_type": "code", "execution_count": null, "metadata": {}, "outputs": [], "source": ["\n", "x = 1\n", "y = x + 1"]}],
      "metadata": {"kernelspec": {"name": "python3", "language": "python", "display_name": "Python 3"}}, "nbformat": 4, "nbformat_minor": 4}""")
  }

  @Test
  fun `the debug action runs the cell id, tracing on, the marked cell, tracing off, in order, and ends the session`(@TempDir folder: Path) {
    val project = Host.openProject(folder.toString())
    try {
      val file = VirtualFileManager.getInstance().getFileSystem("notebook")!!.findFileByPath(notebook(folder).toString())!!
      FileEditorManager.getInstance(project).openFile(file, true)
      val context = Host.dataContext(project, file)
      val editor = context.getData(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR)!!
      val text = editor.document.text
      // The caret in "x = 1" selects the second cell as the one to debug.
      editor.caretModel.moveToOffset(text.indexOf("x = 1"))
      // A kernel that answers each execute_request at once (pydevd's side is the host's).
      val kernel = JupyterNotebookSession("s").apply {
        // Each request gets an execute_reply with status "ok" whose parent header is the request's
        // header, so a waiter can match the reply to its request.
        connect { request -> receive(JupyterMessage("shell", JupyterMessageHeader("r", "execute_reply", "s"), jackson.createObjectNode().put("status", "ok"), request.header)) }
      }
      JupyterMessageResultWaiter.registerKernel(file, kernel)
      // Counts the log events before the action runs, so only this run's events are returned. It
      // waits until the debugger no longer holds the file, or 60 seconds pass. It keeps only
      // events starting with "execute", trimmed to the text after the first ": ".
      fun debug(): List<String> {
        val start = HostLog.events.size
        assertTrue(Host.runAction(ActionManager.getInstance().getAction("JupyterDebugAction")!!, context))
        val deadline = System.currentTimeMillis() + 60_000
        while (JupyterEditorActionsUtils.isUnderDebugger(project, file) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return HostLog.events.drop(start).filter { it.startsWith("execute") }.map { it.substringAfter(": ") }
      }
      val executed = debug()
      assertEquals(4, executed.size, "$executed")
      assertTrue(executed[0].startsWith("__pydev_cell_id__ = "), executed[0])
      assertTrue(executed[1].contains("pydevd.settrace"), executed[1])
      // The executed code is the marker line "# pydev_debug_cell" followed by the cell's code,
      // without the notebook's "#%%" line.
      assertEquals("# pydev_debug_cell\nx = 1\ny = x + 1", executed[2])
      assertEquals(JupyterDebugProcess.disableTracingCommand(), executed[3])

      // A cell inserted above leaves the debugged cell its id, which follows it to its new line.
      editor.document.insertString(0, "#%%\nw = 0\n")
      // The inserted two lines move the cell down, so the caret is placed on "x = 1" again before
      // the second run.
      editor.caretModel.moveToOffset(editor.document.text.indexOf("x = 1"))
      assertEquals(executed[0], debug()[0])
      // The id is the integer after "= " in the first request of the first run.
      val id = executed[0].substringAfter("= ").trim().toInt()
      // The last "#%%" line after the insert is the debugged cell's marker. The id manager must
      // report exactly that line as the cell's start.
      assertEquals(editor.document.text.split("\n").indexOfLast { it.startsWith("#%%") },
                   JupyterDebugCellIdManager.getInstance(project).getCellPositionById(project, id)!!.start.line)
    }
    finally {
      Host.closeProject(project)
    }
  }

  @Test
  fun `breakpoint lines map to cell lines under the cell's id and frames map back`(@TempDir folder: Path) {
    val project = Host.openProject(folder.toString())
    try {
      val file = VirtualFileManager.getInstance().getFileSystem("notebook")!!.findFileByPath(notebook(folder).toString())!!
      FileEditorManager.getInstance(project).openFile(file, true)
      val lines = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(file)!!.text.split("\n")
      val cellStart = lines.indexOfLast { it.startsWith("#%%") }
      val converter = JupyterPositionConverter(project)
      val python = converter.convertToPython(XSourcePosition(file, cellStart + 3))
      assertEquals(3, python.line)
      val id = python.file.toInt()
      assertEquals(cellStart, JupyterDebugCellIdManager.getInstance(project).getCellPositionById(project, id)!!.start.line)
      // pydevd's line 3 of the cell is the notebook's line cellStart + 3 (lines from 0).
      val frame = converter.convertPythonToFrame(id.toString(), 3)
      assertEquals(cellStart + 3, converter.convertFromPython(frame, "<module>")!!.line)
    }
    finally {
      Host.closeProject(project)
    }
  }
}
