/*
 * Checks the CSS include provider. It indexes @import targets from a file's text, both quoted
 * strings and url(...), including imports nested in @media, but not the remote URL or the
 * backslash server path. It resolves an indexed path against the including file's directory and
 * gives null when no such file exists.
 */
package com.intellij.psi.css

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.impl.include.FileIncludeProvider
import com.intellij.util.indexing.FileContent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CssFileIncludeProviderTest {
  @Test
  fun `local imports are indexed, nested ones too, and resolve against the including file`(@TempDir dir: Path) {
    val project = Project("p", dir.toString())
    fun file(name: String, text: String) = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(name), text))!!
    // Only base.css is written, so the first import resolves and the url(...) import does not.
    file("base.css", "body {}")
    val main = file("main.css", """@import "base.css"; @import url(missing.css);
      @media print { @import 'print.css'; }
      @import "https://cdn.example/x.css"; @import "\\server\share.css";""")
    val provider = FileIncludeProvider.EP_NAME.extensionList.single()
    val infos = provider.getIncludeInfos(FileContent(main, project))
    // The list follows the order of the imports in the text.
    assertEquals(listOf("base.css", "missing.css", "print.css"), infos.map { it.path })
    // A file with no imports yields no infos at all.
    assertEquals(0, provider.getIncludeInfos(FileContent(file("plain.css", "a { color: red }"), project)).size)

    val context = CssFile(project, main)
    // Backslashes are replaced because virtual file paths use forward slashes on every OS.
    assertEquals(dir.resolve("base.css").toString().replace('\\', '/'), provider.resolveIncludedFile(infos[0], context)?.let { (it as CssFile).virtualFile?.path })
    assertNull(provider.resolveIncludedFile(infos[1], context))
  }
}
