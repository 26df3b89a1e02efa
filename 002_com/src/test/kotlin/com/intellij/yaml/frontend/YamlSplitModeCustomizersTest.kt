/*
 * Tests three YAML customizers used by the split-mode frontend. Each is looked up through its
 * extension point and narrowed to its YAML class: the backend action customization, the frontend
 * editor-action strategy, and the highlighter suppression handler. Every test checks one positive
 * case plus negatives that each change a single input: the action id, the language in the data
 * context, the file extension, or the highlighter key.
 */
package com.intellij.yaml.frontend

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HighlighterProperties
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization
import com.jetbrains.rdclient.daemon.FrontendHighlighterSuppressionHandler
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionHandlerStrategyCustomizer
import org.jetbrains.yaml.YAMLLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The three YAML customizers, as the split-mode frontend finds them through plugin.xml. */
class YamlSplitModeCustomizersTest {
  /**
   * JUnit gives each test a fresh temporary directory, and document() writes its files there.
   */
  @TempDir
  lateinit var dir: Path

  /**
   * Writes "a: 1\n" under the given name and returns its Document; either !! throws if the file
   * system cannot find the file or the file has no document.
   */
  private fun document(name: String) = FileDocumentManager.getInstance()
    .getDocument(LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(name), "a: 1\n"))!!)!!

  @Test
  fun `backend action customization makes ReformatCode frontend-only in YAML and updates only it off the frontend`() {
    // filterIsInstance and single require exactly one YAML customizer among the registrations.
    val customizer = BackendDelegatingActionCustomization.EP_NAME.extensionList.filterIsInstance<YamlBackendActionCustomizer>().single()
    // This context answers only the LANGUAGE key, with YAML; every other lookup returns null.
    val yaml = DataContext { if (it == CommonDataKeys.LANGUAGE.name) YAMLLanguage.INSTANCE else null }
    val other = DataContext { null }
    assertEquals(ActionCallStrategy.FrontendOnly, customizer.getActionCallStrategy(yaml, "ReformatCode"))
    // null means no override, so the action keeps its default strategy.
    assertNull(customizer.getActionCallStrategy(yaml, "EditorCopy"))
    assertNull(customizer.getActionCallStrategy(other, "ReformatCode"))
    // frontendUpdate returns false only for ReformatCode in a YAML context; another action or a
    // context without YAML gives true.
    assertFalse(customizer.frontendUpdate("ReformatCode", yaml, null, "EditorPopup", null))
    assertTrue(customizer.frontendUpdate("EditorCopy", yaml, null, "EditorPopup", null))
    assertTrue(customizer.frontendUpdate("ReformatCode", other, null, "EditorPopup", null))
  }

  @Test
  fun `editor actions run frontend-only in files named as YAML`() {
    val customizer = FrontendEditorActionHandlerStrategyCustomizer.EP_NAME.extensionList
      .filterIsInstance<YamlFrontendEditorActionCustomizer>().single()
    // Both documents hold the same text, so only the extension decides whether the file counts as
    // YAML.
    val yamlEditor = Editor(document("a.yml"), null)
    val textEditor = Editor(document("a.txt"), null)
    val context = DataContext { null }
    // EditorEnter in a .yml file runs frontend-only; EditorCopy, or a .txt file, gets null, which
    // means no custom strategy.
    assertEquals(ActionCallStrategyKind.FrontendOnly, customizer.getCustomStrategy("EditorEnter", yamlEditor, null, context))
    assertNull(customizer.getCustomStrategy("EditorCopy", yamlEditor, null, context))
    assertNull(customizer.getCustomStrategy("EditorEnter", textEditor, null, context))
  }

  @Test
  fun `backend YAML highlighters are suppressed in YAML documents only`() {
    val handler = FrontendHighlighterSuppressionHandler.EP_NAME.extensionList.single { it is YamlFrontendHighlightingSuppressor }
    val yamlKey = HighlighterModel(HighlighterProperties("IJ.YAML_SCALAR_KEY"))
    // The YAML scalar-key highlighter is suppressed in a .yaml document.
    assertTrue(handler.shouldSuppress(yamlKey, document("b.yaml")))
    // A non-YAML key is not suppressed, even in a YAML document.
    assertFalse(handler.shouldSuppress(HighlighterModel(HighlighterProperties("IJ.JSON_KEY")), document("c.yaml")))
    // The YAML key in a .txt document is not suppressed.
    assertFalse(handler.shouldSuppress(yamlKey, document("b.txt")))
  }
}
