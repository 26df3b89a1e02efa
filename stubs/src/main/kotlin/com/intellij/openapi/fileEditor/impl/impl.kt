// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileDocumentManager

class FileDocumentManagerImpl : FileDocumentManager()
