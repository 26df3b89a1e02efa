/*
 * Paints debugger variable values as after-line-end inlays in a Jupyter notebook editor and keeps
 * them current. Document edits (after the PSI commit), caret moves to a new line and inline-value
 * setting changes all end in addLineMarkers. On the UI thread it clears the old inlays and walks
 * the notebook's Python PSI with JupyterInlineValueVisitor. Stack-frame refresh events go through
 * frameChanged, which replaces the shared frameValues snapshot; refreshInlineValues then repaints
 * each EditorImpl showing the document. Listeners and bus connections use the painter as their
 * Disposable parent.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.jupyter.py.variables.common.JupyterVarsToolWindowManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyStackFrame
import org.jetbrains.plugins.notebooks.core.impl.file.getOriginFile
import org.jetbrains.plugins.notebooks.editor.settings.JupyterDSSettings
import org.jetbrains.plugins.notebooks.editor.settings.JupyterDSSettingsChangeListener
import org.jetbrains.plugins.notebooks.editor.settings.JUPYTER_DS_SETTINGS_TOPIC
import org.jetbrains.plugins.notebooks.editor.settings.JupyterShowInlineValuesSettingMode
import org.jetbrains.plugins.notebooks.jupyter.editor.getDocumentByOriginalVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.editor.getJupyterEditorByOriginalVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.editor.getJupyterVirtualFileByOriginalVirtualFile

/**
 * Maps the origin file to its Jupyter virtual file and returns that file's Python-dialect PSI. It
 * returns null when the project is disposed or when no mapping or view provider exists. Callers
 * must already hold read access, as the assertion enforces.
 */
fun getPythonJupyterPsiFile(project: Project, originalFile: VirtualFile): PsiFile? {
  ApplicationManager.getApplication().assertReadAccessAllowed()
  if (project.isDisposed) {
    return null
  }
  val jupyterVirtualFile = getJupyterVirtualFileByOriginalVirtualFile(originalFile) ?: return null
  val provider = PsiManager.getInstance(project).findViewProvider(jupyterVirtualFile)
  return provider?.getPsi(JupyterPyDialect)
}


/**
 * Holds the latest frame values for one notebook origin file, plus the listeners it attached so
 * that dispose can remove them.
 */
class JupyterInlinePainter(private val project: Project, private val notebookFile: VirtualFile) : JupyterInlineCallback, PyStackFrame.PyStackFrameRefreshedListener, Disposable {
  private val originalFile = getOriginFile(notebookFile)
  /**
   * Starts with no scope owner and is replaced whole in frameChanged. The deferred repaint reads
   * whichever snapshot is current when it runs.
   */
  private var frameValues = JupyterFrameValues(null)
  private var documentListener: DocumentListener? = null
  private var caretListener: CaretListener? = null
  private val session = JupyterNotebookSession(project, notebookFile)

  private fun addLineMarkers(editor: EditorImpl) {
    // Runs later on the UI thread, so the disposal check is repeated there. Clearing before each
    // walk keeps repeated repaints from stacking duplicate inlays.
    ApplicationManager.getApplication().invokeLater {
      if (project.isDisposed) return@invokeLater
      clearInlayValues(editor)
      val pythonJupyterPsiFile = getPythonJupyterPsiFile(project, originalFile)
      pythonJupyterPsiFile?.accept(JupyterInlineValueVisitor(editor, frameValues, session))
    }
  }

  private fun clearInlayValues(editor: Editor) {
    // dispose existing inline value inlays of both renderer types
    val classes = listOf(InlineDebugRenderer::class.java, JupyterInlineDebugRenderer::class.java)

    // Queries the whole range from 0 to textLength once for each renderer class, so only inlays of
    // these two types are removed.
    for (clazz in classes) {
      editor.inlayModel.getAfterLineEndElementsInRange(0, editor.document.textLength, clazz)
        .forEach { Disposer.dispose(it) }
    }
  }

  private fun registerInEditor(jupyterEditor: Editor) {
    // Listeners are attached only to an EditorImpl, the type addLineMarkers takes; any other
    // editor is left untouched.
    if (jupyterEditor !is EditorEx) return
    if (jupyterEditor !is EditorImpl) return
    val documentListener: DocumentListener = object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // While inline values are off, edits do nothing; the settings listener does the clearing.
        if (!settings.showInlineValues) return
        if (project.isDisposed) return
        val docManager = PsiDocumentManager.getInstance(project)
        // Waits until the document is committed, so the PSI matches the text.
        docManager.performForCommittedDocument(event.document) {
          if (project.isDisposed) return@performForCommittedDocument
          ApplicationManager.getApplication().runReadAction {
            if (project.isDisposed) return@runReadAction
            addLineMarkers(jupyterEditor)
          }
        }
      }
    }
    // With this painter as parent, the listener goes away when the painter is disposed; the field
    // keeps it for explicit removal in dispose.
    jupyterEditor.document.addDocumentListener(documentListener, this)
    this.documentListener = documentListener
  }

  private fun initSettingsListener(jupyterEditor: Editor) {
    val settingsListener = JupyterDSSettingsChangeListener { before, after ->
      // show/hide markers on settings change

      if (project.isDisposed) return@JupyterDSSettingsChangeListener
      val modeUpdated = before.showInlineValuesMode != after.showInlineValuesMode
      // Repaints only when values end up on and either the mode changed or they were just turned
      // on; for example, off to on repaints. Any other change clears the inlays, including one
      // that keeps values on in the same mode.
      if (after.showInlineValues && (modeUpdated || !before.showInlineValues)) {
        if (jupyterEditor !is EditorImpl) return@JupyterDSSettingsChangeListener
        ApplicationManager.getApplication().runReadAction {
          if (project.isDisposed) return@runReadAction
          addLineMarkers(jupyterEditor)
        }
      }
      else {
        clearInlayValues(jupyterEditor)
      }
    }
    // This subscription lives as long as this painter.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(JUPYTER_DS_SETTINGS_TOPIC, settingsListener)
  }

  private fun addCaretListener(jupyterEditor: Editor) {
    val caretListener: CaretListener = object : CaretListener {
      // Last logical line seen, null at the start; a repeat of the same line, null included,
      // returns early.
      var prevLine: Int? = null
      override fun caretPositionChanged(e: CaretEvent) {
        if (!settings.showInlineValues) return
        // Caret-driven repaints apply only in modes other than ENTIRE_NOTEBOOK.
        if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) return

        if (jupyterEditor !is EditorImpl) return
        if (project.isDisposed) return
        val line = e.caret?.logicalPosition?.line
        if (prevLine == line) return

        prevLine = line

        // Repaints every EditorImpl on the document, then queues one more repaint for this editor.
        refreshInlineValues()
        ApplicationManager.getApplication().runReadAction {
          if (project.isDisposed) return@runReadAction
          addLineMarkers(jupyterEditor)
        }
      }
    }
    jupyterEditor.caretModel.addCaretListener(caretListener, this)
    this.caretListener = caretListener
  }

  /**
   * Attaches document, settings and caret listeners to an editor supplied after construction, as
   * JupyterInlineService.updateEditor does.
   */
  fun updateEditor(jupyterEditor: Editor) {
    registerInEditor(jupyterEditor)
    initSettingsListener(jupyterEditor)
    addCaretListener(jupyterEditor)
  }

  /**
   * Application-level settings; listeners read them when each event fires, not at registration.
   */
  private val settings = JupyterDSSettings.getInstance()

  init {
    run {
      // The stack-frame subscription is bound to this painter and drives stackFrameRefreshed. If
      // no Jupyter editor exists yet, the listeners are attached later through updateEditor.
      JupyterDebuggerInlayListener.getInstance(project).startListening()
      ApplicationManager.getApplication().messageBus.connect(this)
        .subscribe(PyStackFrame.TOPIC, this)

      val jupyterEditor = getJupyterEditorByOriginalVirtualFile(originalFile) ?: return@run

      registerInEditor(jupyterEditor)
      initSettingsListener(jupyterEditor)
      addCaretListener(jupyterEditor)
    }
  }

  /**
   * Builds a fresh snapshot for scopeOwner, fills it from frameVars, then repaints.
   */
  override fun frameChanged(frameVars: XValueChildrenList, scopeOwner: ScopeOwner) {
    frameValues = JupyterFrameValues(scopeOwner)
    frameValues.update(frameVars)
    refreshInlineValues()
  }

  override fun dispose() {
    documentListener?.let {
      // Looks the editor up again by origin file; if none is found, removal is skipped, though the
      // listener was also registered with this painter as parent.
      val jupyterEditor = getJupyterEditorByOriginalVirtualFile(originalFile) ?: return@let
      jupyterEditor.document.removeDocumentListener(it)
    }
    caretListener?.let {
      val jupyterEditor = getJupyterEditorByOriginalVirtualFile(originalFile) ?: return@let
      jupyterEditor.caretModel.removeCaretListener(it)
    }
  }

  override fun stackFrameRefreshed() {
    if (project.isDisposed) return
    // Takes the notebook's current variables from the runtime env service. It stops when none are
    // available or when the PSI file is not a ScopeOwner.
    val vars = project.service<JupyterRuntimeEnvService>().getXValueChildrenList(notebookFile) ?: return
    // getPythonJupyterPsiFile asserts read access, so the lookup runs in a ReadAction.
    val scopeOwner = ReadAction.compute<ScopeOwner?, Throwable> {
      getPythonJupyterPsiFile(project, originalFile) as? ScopeOwner
    } ?: return
    frameChanged(vars, scopeOwner)
  }

  private fun refreshInlineValues() {
    if (!settings.showInlineValues) return
    getDocumentByOriginalVirtualFile(originalFile)?.let { document ->
      ApplicationManager.getApplication().runReadAction {
        if (project.isDisposed) return@runReadAction
        val editors = EditorFactory.getInstance().getEditors(document)
        for (editor in editors) {
          // Editors that are not EditorImpl are skipped because addLineMarkers requires one.
          if (editor is EditorImpl) addLineMarkers(editor)
        }
      }
    }
  }
}

/**
 * Parent disposable for painters: the project's variables tool window manager, cast to Disposable.
 */
fun getDisposableTarget(project: Project) =
  JupyterVarsToolWindowManager.getInstance(project) as Disposable
