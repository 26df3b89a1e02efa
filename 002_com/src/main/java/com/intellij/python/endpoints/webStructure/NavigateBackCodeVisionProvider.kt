/*
 * Supplies a clickable Code Vision entry above Python elements that serve web endpoints, labelled
 * with their path. `computeForEditor` first uses contexts that `preparePreview` stored in the
 * editor. Otherwise it resolves them from the project web structure and makes one entry per
 * element with non-empty contexts. A plain click re-resolves the contexts and navigates back to
 * the targets. A Meta, Alt or Ctrl click copies the path instead.
 */
package com.intellij.python.endpoints.webStructure

import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionHost
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering
import com.intellij.codeInsight.codeVision.ui.model.ClickableTextCodeVisionEntry
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.codeInsight.hints.codeVision.DaemonBoundCodeVisionProvider
import com.intellij.codeInsight.hints.settings.language.isInlaySettingsEditor
import com.intellij.microservices.url.UrlPath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.python.endpoints.ModuleWebApplication
import com.intellij.python.endpoints.PyEndpointsBundle
import com.intellij.python.endpoints.PythonEndpointsIcons
import com.intellij.python.endpoints.UrlPathsMethods
import com.intellij.python.endpoints.WebStructureUsagesCollector
import com.intellij.python.endpoints.ancestorApplicationPaths
import com.intellij.python.endpoints.commonPathMasked
import com.intellij.python.endpoints.getProjectWebStructure
import com.jetbrains.python.psi.PyFile
import java.awt.event.MouseEvent

internal class NavigateBackCodeVisionProvider : DaemonBoundCodeVisionProvider {
  companion object {
    const val ID = "python.web.structure.navigate.back"

    /**
     * This prefix marks labels whose element has more than one ancestor application path.
     */
    const val AMBIGUOUS_TARGETS_PREFIX = "▾ "
  }

  override val defaultAnchor: CodeVisionAnchorKind
    get() = CodeVisionAnchorKind.Top

  override val relativeOrderings: List<CodeVisionRelativeOrdering>
    get() = listOf(CodeVisionRelativeOrdering.CodeVisionRelativeOrderingFirst)
  override val id = ID

  override val groupId = "python.web.structure"
  override val name: String
    get() = PyEndpointsBundle.message("web.structure.code.vision.navigate.back.name")

  private fun acceptsFile(file: PsiFile) = file is PyFile

  override fun preparePreview(editor: Editor, file: PsiFile) {
    val file = file as? PyFile ?: return
    val contexts = mutableMapOf<PsiElement, Map<ModuleWebApplication?, UrlPathsMethods>>()

    // In the preview, any quoted text starting with "/" is treated as an endpoint path
    file.children.forEach { element ->
      val path = element.text?.substringAfter("\"/", "")?.substringBefore("\"", "")
      // For example, `@app.get("/users/{id}")` gives `users/{id}`, without the leading slash. Only
      // the file's direct children are scanned. Text without `"/` yields an empty string and is
      // skipped.
      if (!path.isNullOrEmpty()) {
        register(contexts, element, path)
      }
    }
    // Storing the map in the editor makes `computeForEditor` use it instead of the project web
    // structure.
    editor.putUserData(PREVIEW_PYTHON_WEB_STRUCTURE_NAVIGATE_BACK_KEY, contexts)
  }

  override fun computeForEditor(editor: Editor, file: PsiFile): List<Pair<TextRange, CodeVisionEntry>> {
    // The default project, non-Python files, and unit tests other than code lens tests all produce
    // no entries.
    if (file.project.isDefault) return emptyList()
    if (!acceptsFile(file)) return emptyList()
    if (ApplicationManager.getApplication().isUnitTestMode && !CodeVisionHost.isCodeLensTest()) return emptyList()

    // Preview data takes priority. Without it, a missing web structure or an unresolved file
    // yields no entries.
    val elementContexts = editor.getUserData(PREVIEW_PYTHON_WEB_STRUCTURE_NAVIGATE_BACK_KEY) ?: run {
      val project = file.project
      val projectWebStructure = getProjectWebStructure(project) ?: return emptyList()

      projectWebStructure.resolveWebApplicationContexts(file) ?: return emptyList()
    }

    return elementContexts.mapNotNull { (element, webApplicationContexts) ->
      if (webApplicationContexts.isEmpty()) null
      else {
        val codeVisionEntry = buildCodeVisionEntry(element, webApplicationContexts)
        // Leading comments and whitespace are left out of the range, so the inlay is placed at the
        // element's code.
        val range = InlayHintsUtils.getTextRangeWithoutLeadingCommentsAndWhitespaces(element)

        range to codeVisionEntry
      }
    }
  }

  private fun buildCodeVisionEntry(
    element: PsiElement,
    webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>,
  ) = run {
    val appPaths = ancestorApplicationPaths(webApplicationContexts)
    val textStyle = commonPathMasked(webApplicationContexts)
    // For example, two ancestor application paths give `"▾ "` followed by the common path text,
    // while one path gives the text alone.
    val text = if (appPaths.size > 1) AMBIGUOUS_TARGETS_PREFIX + textStyle else textStyle

    ClickableTextCodeVisionEntry(text, id, ClickHandler(element), PythonEndpointsIcons.WebStructure.BackNavigationInlay, tooltip = PyEndpointsBundle.message("web.structure.line.marker.navigate.back"))
  }

  private fun register(
    contexts: MutableMap<PsiElement, Map<ModuleWebApplication?, UrlPathsMethods>>,
    element: PsiElement,
    path: String,
  ) {
    // Preview entries use a null web application, one exact path with a null second value, and an
    // empty set.
    contexts[element] = mapOf(null to UrlPathsMethods(listOf(UrlPath.fromExactString(path) to null), setOf()))
  }

  private inner class ClickHandler(val element: PsiElement) : Function2<MouseEvent?, Editor, Unit> {
    override fun invoke(e: MouseEvent?, editor: Editor) {
      // Clicks inside the inlay settings preview editor do nothing.
      if (isInlaySettingsEditor(editor)) return

      // A modifier click copies the path. A null event, such as one not caused by the mouse,
      // always navigates.
      if (e != null && (e.isMetaDown || e.isAltDown || e.isControlDown)) {
        WebStructureUsagesCollector.logCopyToClipboard(WebStructureUsagesCollector.Origin.CODE_VISION, e)
        CopyToClipboardNavigationHandler.navigate(e, element)
      }
      else {
        handleNavigation(editor, element)
      }
    }

    private fun handleNavigation(editor: Editor, element: PsiElement) {
      WebStructureUsagesCollector.logNavigateBack(WebStructureUsagesCollector.Origin.CODE_VISION)

      val project = element.project
      val projectWebStructure = getProjectWebStructure(project) ?: return
      // Contexts are resolved again at click time from the project structure, not taken from the
      // rendered entry.
      val webApplicationContexts = projectWebStructure.resolveWebApplicationContexts(element)
      val handler = NavigateBackGotoTargetHandler(webApplicationContexts, element)

      handler.invoke(element.project, editor, element.containingFile)
    }
  }
}
