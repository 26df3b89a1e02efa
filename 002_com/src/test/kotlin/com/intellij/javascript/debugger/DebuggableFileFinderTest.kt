/*
 * Tests how DebuggableFileFinderImpl maps URLs to project files and files back to URLs. It handles
 * URLs of the built-in server given by the debugged page, URLs supplied by FileUrlMapper instances
 * from computeFileUrlMappers, VM script files and local file URLs. It also checks
 * LocalFileSystemFileFinder's lookup of local file URLs.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.jetbrains.javascript.debugger.FileUrlMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class DebuggableFileFinderTest {
  @Test
  fun `urls of the built-in server, mappers, scripts and local files map to files and back`(@TempDir dir: Path, @TempDir outside: Path) {
    val project = Project("p", dir.toString())
    val app = LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(dir.resolve("web")).resolve("app.js").also { Files.writeString(it, "") })!!
    val other = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(outside.resolve("lib.js"), ""))!!
    // The page URL sets the built-in server's authority, localhost:63342.
    val remote = DebuggableFileFinderImpl(project, Urls.parseEncoded("http://localhost:63342/p/index.html"))

    // The host matches without regard to case, and the path resolves under the project folder.
    // Other hosts give null.
    assertEquals(app, remote.findFile(Urls.parseEncoded("http://LOCALHOST:63342/web/app.js"), project))
    assertNull(remote.findFile(Urls.parseEncoded("http://example.org/web/app.js"), project))
    assertEquals(app, remote.findFile(Urls.newLocalFileUrl(app.path), project))
    assertEquals(listOf("http://localhost:63342/web/app.js"), remote.getRemoteUrls(app).map { it.toExternalForm() })
    // A file outside the project maps only to its own file URL and is not debuggable.
    assertEquals(listOf(Urls.newFromVirtualFile(other)), remote.getRemoteUrls(other))
    assertTrue(remote.isDebuggable(app, project) && !remote.isDebuggable(other, project))
    val script = Urls.parseEncoded("http://localhost:63342/vm/1.js")
    assertEquals(listOf(script), remote.getRemoteUrls(VmScriptFile(VmScriptFile.Script(script))))
    assertEquals(app, (remote.findNavigatable(Urls.newLocalFileUrl(app.path), project) as OpenFileDescriptor).file)

    val cdn = Urls.parseEncoded("https://cdn.example/lib.js")
    // The mapper works both ways for lib.js only, which makes that outside file debuggable.
    val mapped = object : DebuggableFileFinderImpl(project, Urls.parseEncoded("http://localhost:3000/")) {
      override fun computeFileUrlMappers() = arrayOf<FileUrlMapper>(object : FileUrlMapper() {
        override fun getUrls(file: VirtualFile, project: Project, currentAuthority: String?): List<Url> = if (file == other) listOf(cdn) else emptyList()
        override fun getFile(url: Url, project: Project, requestor: Url?): VirtualFile? = other.takeIf { url == cdn }
      })
    }
    assertEquals(listOf(cdn), mapped.getRemoteUrls(other))
    assertEquals(other, mapped.findFile(cdn, project))
    assertTrue(mapped.isDebuggable(other, project))

    val local = LocalFileSystemFileFinder()
    assertEquals(app, local.findFile(Urls.newLocalFileUrl(app.path), project))
    // A path written from the project root also finds app, while the same path without the leading
    // slash finds nothing.
    assertEquals(app, local.findFile(Urls.newLocalFileUrl("/web/app.js"), project))
    assertNull(local.findFile(Urls.newLocalFileUrl("web/app.js"), project))
    assertEquals(listOf(Urls.newLocalFileUrl(app.path)), local.getRemoteUrls(app))
  }
}
