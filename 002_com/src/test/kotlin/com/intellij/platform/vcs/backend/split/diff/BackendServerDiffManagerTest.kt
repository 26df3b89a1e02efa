/*
 * Checks the backend's diff navigation for split clients. A navigatable built from one remote
 * client's diff editor copies its chain index and one-side caret into other editors open on the
 * same diff file. From a local viewer, it reads the current change's index and the current side's
 * caret. Long tab names are shortened. All tests share one project with no base path and one diff
 * file.
 */
package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.chains.DiffRequest
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.tools.util.side.Side
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor
import com.jetbrains.rd.ide.model.diffViewer.DiffRequestChainModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideState
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BackendServerDiffManagerTest {
  private val project = Project("p", null)
  private val file = SimpleDiffVirtualFile(DiffRequest("a.py"))

  /**
   * A null index or caret leaves that model property unset, which is how the tests build an editor
   * with no chosen diff or no caret.
   */
  private fun remoteEditor(index: Int?, caret: Int?) = DiffRequestRemoteEditor(file).apply {
    handler = DiffRequestRemoteEditor.Handler(DiffRequestChainModel().apply {
      index?.let { this.index.set(it) }
      viewer.set(OneSideDiffViewerModel().apply { caret?.let { state.set(OneSideState(it)) } })
    })
  }

  @Test
  fun `a remote client's diff place is taken to the other clients' editors of that diff`() {
    val leader = remoteEditor(2, 17)
    // Only the follower is opened in the file editor manager, so it is the editor the navigation
    // must reach.
    val follower = remoteEditor(0, null).also { FileEditorManager.getInstance(project).openFileEditor(it) }
    val navigatable = createDiffNavigatable(project, file, leader) as BackendDiffFileEditorNavigatable
    navigatable.navigate(true)
    val model = follower.handler!!.chainModel!!
    // After navigate, the follower holds the leader's index 2 and caret 17, in place of its own
    // index 0 and empty state.
    assertEquals(2, model.index.valueOrNull)
    assertEquals(OneSideState(17), (model.viewer.valueOrNull as OneSideDiffViewerModel).state.valueOrNull)
    // no chosen diff yet: nothing to go to
    assertNull(createDiffNavigatable(project, file, remoteEditor(null, 1)))
  }

  @Test
  fun `a local diff viewer gives the current change's index and the caret of the current side`() {
    // The right editor's caret is at offset 3, the viewer's current side is RIGHT, and the current
    // change "c" is at index 2 of a, b, c.
    val editors = listOf(Editor(Document("left"), project), Editor(Document("right"), project).also { it.caretModel.moveToOffset(3) })
    val processor = ChangeViewDiffRequestProcessor(listOf("a", "b", "c"), "c", TwosideTextDiffViewer(editors, Side.RIGHT))
    val navigatable = createDiffNavigatable(project, file, DiffEditorViewerFileEditor(file, processor)) as BackendDiffFileEditorNavigatable
    assertEquals(2, navigatable.index)
    // The 1 matches the RIGHT side chosen above, and 3 is that side's caret offset.
    assertEquals(TwoSideState(1, 3), navigatable.state)
  }

  @Test
  fun `long tab names are cut at an early space or shortened`() {
    // A short name is kept whole even though it contains a space.
    assertEquals("Short name", getDiffEditorTabName("Short name"))
    // "Changes in …" is cut at its first space.
    assertEquals("Changes", getDiffEditorTabName("Changes in src/main/kotlin/very/long/path/File.kt"))
    // No space comes early enough here, so the name is cut to 30 characters, the last of them an
    // ellipsis.
    val shortened = getDiffEditorTabName("src/main/kotlin/very/long/path/File.kt (working tree)")
    assertEquals(30, shortened.length)
    assertEquals('\u2026', shortened.last())
  }
}
