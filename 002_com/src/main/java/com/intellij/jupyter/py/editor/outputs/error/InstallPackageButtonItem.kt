/*
 * Puts a clickable install button into error output where a missing Python module was reported.
 * The filter item marks an empty range at one offset and, as an inlay provider, draws an icon with
 * a short label there. Clicking it asks for confirmation and then installs the named package
 * through the notebook's Python SDK.
 */
package com.intellij.jupyter.py.editor.outputs.error

import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.InlayProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.python.icons.PythonIcons
import com.jetbrains.python.packaging.PyPackageInstallUtils
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.sdk.PythonSdkUtil
import java.awt.Cursor
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.JupyterFileViewProvider
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground

/**
 * Start and end passed to the base item are both offset and the hyperlink is null, so no text is
 * underlined and the inlay is the only visible part.
 */
internal class InstallPackageButtonItem(
  val noteEditor: EditorImpl,
  offset: Int,
  private val packageName: String,
) : Filter.ResultItem(offset, offset, null), InlayProvider {
  private val consoleButtonText: String = JupyterBundle.message("filter.install.package")

  override fun createInlayRenderer(editor: Editor): EditorCustomElementRenderer {
    val factory = PresentationFactory(noteEditor)
    val presentations = arrayOf(
      factory.icon(PythonIcons.Python.PythonPackages),
      factory.inset(factory.smallText(" $consoleButtonText"), top = 2),
    )

    // The click handler stops silently at each missing piece: no project, a declined confirmation,
    // no Python file among the notebook view provider's files, no SDK, no repository or no package
    // specification.
    val basePresentation = factory.referenceOnHover(factory.roundWithBackgroundAndSmallInset(factory.seq(*presentations)), { _, _ ->
      val project = noteEditor.project ?: return@referenceOnHover
      val isConfirmed = PyPackageInstallUtils.confirmInstall(project, packageName)
      if (!isConfirmed) {
        return@referenceOnHover
      }

      val pyFile = (PsiDocumentManager.getInstance(project).getPsiFile(noteEditor.document)?.viewProvider as JupyterFileViewProvider)
        .allFiles
        .firstOrNull { it is PyFile } ?: return@referenceOnHover
      val sdk = PythonSdkUtil.findPythonSdk(pyFile) ?: return@referenceOnHover

      val packageManager = PythonPackageManager.forSdk(project, sdk)
      // Only the first configured repository is used to build the package specification.
      val repository = packageManager.repositoryManager.repositories.firstOrNull()
                       ?: return@referenceOnHover
      val spec = repository.createPackageSpecification(packageName) ?: return@referenceOnHover
      // The install call is launched through launchBackground rather than run inside the click
      // handler, and its outcome is not checked here.
      launchBackground {
        packageManager.installPackage(spec)
      }
    })

    // The hand cursor on hover shows that the label can be clicked.
    val presentation = factory.withCursorOnHover(basePresentation, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
    return PresentationRenderer(presentation)
  }
}
