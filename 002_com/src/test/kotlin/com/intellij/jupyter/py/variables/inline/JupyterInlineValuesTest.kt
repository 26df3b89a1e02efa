/*
 * Checks how notebook inline values react to frame values, the show-inline settings, caret moves
 * and clicks, with no kernel. The values are built by hand and passed to the callback the inline
 * service keeps for the file. shown() pairs each inlay's source line with its text, so each step
 * checks both where and what is shown. The test changes the application-wide JupyterDSSettings,
 * and its finally sets showInlineValues on and the mode to ENTIRE_NOTEBOOK before closing the
 * project.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.intellij.xdebugger.impl.inline.InlineDebugRendererBase
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyDebugValue
import org.jetbrains.plugins.notebooks.core.impl.file.getOriginFile
import org.jetbrains.plugins.notebooks.editor.settings.JupyterDSSettings
import org.jetbrains.plugins.notebooks.editor.settings.JupyterShowInlineValuesSettingMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import standin.host.HostLog
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path

/** Inline values driven with the frame values the painter reads (no kernel needed). */
class JupyterInlineValuesTest {
  @Test
  fun `whole-notebook mode marks non-literal assignments, current-line mode the caret line's names, and a click opens one popup`(@TempDir folder: Path) {
    val path = Files.writeString(folder.resolve("n.ipynb"), """{"cells": [{"cell_type": "code", "execution_count": null, "metadata": {}, "outputs": [],
      "source": ["a = compute()\n", "b = a + 1\n", "c = 5\n", "print(a, b)"]}],
      "metadata": {"kernelspec": {"name": "python3", "language": "python"}}, "nbformat": 4, "nbformat_minor": 4}""")
    val project = Host.openProject(folder.toString())
    val settings = JupyterDSSettings.getInstance()
    try {
      val file = VirtualFileManager.getInstance().getFileSystem("notebook")!!.findFileByPath(path.toString())!!
      val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
      val lines = editor.document.text.lines()
      fun shown() = editor.inlayModel.getAfterLineEndElementsInRange(0, editor.document.textLength, InlineDebugRendererBase::class.java)
        .map { lines[editor.document.getLineNumber(it.offset)] to (it.renderer as InlineDebugRendererBase).getPresentation().toString() }

      // The callback needs the Python PSI scope of the notebook's origin file. It is read in a
      // read action, and !! fails the test if that file is not a ScopeOwner.
      val scope = ReadAction.compute<ScopeOwner?, Throwable> { getPythonJupyterPsiFile(project, getOriginFile(file)) as? ScopeOwner }!!
      // b's value is an evaluation error and c's is a literal, which covers the three cases
      // checked next.
      val values = XValueChildrenList().apply {
        add(PyDebugValue("a", "int", null, "a", "41"))
        add(PyDebugValue("b", "str", null, "b", "TypeError: boom", isErrorOnEval = true))
        add(PyDebugValue("c", "int", null, "c", "5"))
      }
      JupyterInlineService.getInstance(project).getInlineCallback(file)!!.frameChanged(values, scope)
      // Whole-notebook mode: c = 5 gets no value because its right side is a literal, and print(a,
      // b) gets none because it assigns nothing. b shows its error text.
      assertEquals(listOf("a = compute()" to "a = 41", "b = a + 1" to "b = TypeError: boom"), shown())

      settings.update { showInlineValuesMode = JupyterShowInlineValuesSettingMode.CURRENT_LINE }
      // With the caret on the print line in current-line mode, that line gets one inlay per name
      // it reads, a then b, each showing only the name.
      editor.caretModel.moveToOffset(editor.document.text.indexOf("print"))
      assertEquals(listOf("print(a, b)" to "a", "print(a, b)" to "b"), shown())
      val inlays = editor.inlayModel.getAfterLineEndElementsInRange(0, editor.document.textLength, JupyterInlineDebugRenderer::class.java)
      // The inlay order follows the names, so index 1 is b, the error value.
      assertTrue((inlays[1].renderer as JupyterInlineDebugRenderer).isErrorMessage())

      // Only log events added after this point are counted, so earlier popups don't affect the
      // count.
      val start = HostLog.events.size
      // Two clicks at x 50, y 5 on the first inlay (a) together must log a single popup for a.
      repeat(2) { EditorFactory.getInstance().eventMulticaster.mouseClicked(EditorMouseEvent(editor, MouseEvent(editor.component, 0, 0, 0, 50, 5, 1, false), inlays[0])) }
      assertEquals(1, HostLog.events.drop(start).count { it.startsWith("popup: value tree of a") })

      settings.update { showInlineValues = false }
      // With inline values off, no inlay of any mode remains.
      assertEquals(emptyList<Pair<String, String>>(), shown())
    }
    finally {
      settings.update { showInlineValues = true; showInlineValuesMode = JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK }
      Host.closeProject(project)
    }
  }
}
