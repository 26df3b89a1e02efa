/*
 * Runs two registered actions through Host.runAction with hand-built data contexts and checks when
 * they are refused and what they leave behind. The new-tab table action must open only a pandas
 * table, and only under one platform prefix. The show-as-image action needs both a system property
 * and a computed ndarray node. Both tests set system properties, so close() clears them and closes
 * the project after each test.
 */
package com.intellij.jupyter.py.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.python.scientific.powerfuldataviewer.editor.DataViewVirtualFile
import com.intellij.python.scientific.ui.PyPlotToolWindow
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DSTableDataRetriever
import com.intellij.scientific.tables.panel.DSTablePanelInfo
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Path

class TableActionsTest {
  @TempDir lateinit var folder: Path
  private val project by lazy { Host.openProject(folder.toString()) }

  @AfterEach
  fun close() {
    Host.closeProject(project)
    System.clearProperty("idea.platform.prefix")
    System.clearProperty("actions.show.as.image.visibility")
  }

  /**
   * Answers the given key with value, the project key with the lazily opened project, and null for
   * anything else; building a context through it therefore opens the project.
   */
  private fun context(key: String, value: Any) = DataContext { if (it == key) value else if (it == CommonDataKeys.PROJECT.name) project else null }

  /**
   * Wraps a DSTable whose retriever has the given data type and the expression "df.head()", which
   * the first test later expects as the opened editor's file name.
   */
  private fun tableContext(type: DSTableDataType) =
    context(DS_TABLE_DATA_KEY.name, DSTable(DSTableDataRetriever(true, type, DSTablePanelInfo(null, null, "df.head()"), object : PyFrameAccessor {})))

  @Test
  fun `a dynamic table of the data-science edition opens in a new tab, other tables don't`() {
    val action = ActionManager.getInstance().getAction("OpenDSTableInNewTab")!!
    // Without the prefix property the pandas table is refused; with it, a Kotlin dataframe is
    // still refused, so both the prefix and the type are needed.
    assertFalse(Host.runAction(action, tableContext(DSTableDataType.PANDAS_DATAFRAME)))
    System.setProperty("idea.platform.prefix", "DataSpell")
    assertFalse(Host.runAction(action, tableContext(DSTableDataType.KOTLIN_DATAFRAME)))
    assertTrue(Host.runAction(action, tableContext(DSTableDataType.PANDAS_DATAFRAME)))
    // Exactly one editor is expected, and its file's full name is the table's expression.
    assertEquals(listOf("df.head()"), FileEditorManager.getInstance(project).allEditors.map { (it.file as DataViewVirtualFile).fullName })
  }

  @Test
  fun `a computed ndarray is shown as an image when the registry key is on`() {
    val action = ActionManager.getInstance().getAction("JupyterShowAsImageAction")!!
    // Local helper: a selection of one XValueNodeImpl named "a" with the given Python type,
    // computed unless told otherwise.
    fun nodes(type: String, computed: Boolean = true) = context(XDebuggerTreeActionBase.SELECTED_NODES.name, listOf(XValueNodeImpl("a", PyDebugValue("a", type), computed)))
    // Refused while the visibility property is unset; after it is set, type and computed are each
    // varied alone before the one accepted case.
    assertFalse(Host.runAction(action, nodes("ndarray")))
    System.setProperty("actions.show.as.image.visibility", "true")
    assertFalse(Host.runAction(action, nodes("list")))
    assertFalse(Host.runAction(action, nodes("ndarray", computed = false)))
    assertTrue(Host.runAction(action, nodes("ndarray")))
    // One 200 by 200 image is expected in the plot tool window.
    assertEquals(listOf(200 to 200), PyPlotToolWindow.getInstance(project).images.map { it.width to it.height })
  }
}
