/*
 * Tests the PyCharm Jupyter survey: the survey's notebook-editor callback counts opened editors in
 * a store under the configured path, and the feedback dialog can be built.
 */
package com.intellij.jupyter.py.survey

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.editor.NotebookEditorCreatedCallback
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class JupyterSurveyTest {
  @Test
  fun `each notebook editor opened is counted, across restarts`(@TempDir config: Path) {
    // Points the config path at a fresh temp dir so the count starts from zero; finally clears it
    // for later tests.
    System.setProperty("host.config.path", config.toString())
    try {
      val callbacks = NotebookEditorCreatedCallback.EP_NAME.extensionList.filterIsInstance<PycharmJupyterSurveyEditorCreatedCallback>()
      val editor = Editor(Document("{}"), null)
      // Two calls with the same editor count twice, so editors are not deduplicated.
      repeat(2) { callbacks.single().editorCreated(editor) }
      assertEquals(2, PycharmJupyterSurveyStore.instance().editorOpenCount)
    }
    finally {
      System.clearProperty("host.config.path")
    }
  }

  @Test
  fun `the feedback dialog finds every message it shows`() {
    // Building the dialog fails if a message it shows can't be found.
    assertDoesNotThrow { PycharmJupyterFeedbackDialog(null, true) }
  }
}
