// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.ui.tabs.JBTabs

class FileEditorManagerImpl(project: Project) : FileEditorManager(project) {
  val splitters: EditorsSplitters = EditorsSplitters()
}

/** The editor windows; the stand-in shows none. */
class EditorsSplitters {
  val currentWindow: EditorWindow? = null
}

class EditorWindow(val tabbedPane: EditorTabbedContainer?)

class EditorTabbedContainer(val tabs: JBTabs?)

class FileDocumentManagerImpl : FileDocumentManager()
