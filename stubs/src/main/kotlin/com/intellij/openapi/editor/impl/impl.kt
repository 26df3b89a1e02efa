// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

class EditorImpl(document: Document, project: Project?) : EditorEx(document, project) {
  private val disposable = Disposer.newDisposable()
  fun getDisposable(): Disposable = disposable
}
