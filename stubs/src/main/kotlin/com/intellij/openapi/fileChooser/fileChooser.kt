// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.nio.file.Path

/** What a save dialog asks for: its title, description and the extensions it allows. */
class FileSaverDescriptor(title: String, description: String, vararg extensions: String)

/** A save dialog; this host has no one to pick, so it takes the suggested name in the suggested folder. */
class FileSaverDialog {
  fun save(baseDir: Path?, filename: String?): VirtualFileWrapper? =
    if (baseDir == null || filename == null) null else VirtualFileWrapper(baseDir.resolve(filename).toFile())
}

class FileChooserFactory private constructor() {
  fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?): FileSaverDialog = FileSaverDialog()

  companion object {
    private val instance = FileChooserFactory()
    @JvmStatic
    fun getInstance(): FileChooserFactory = instance
  }
}
