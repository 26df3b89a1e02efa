// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: Any?)
