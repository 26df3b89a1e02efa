/*
 * Checks the Tailwind LSP support provider. When a file is opened, it asks the starter for a
 * server only if the file is a web file such as CSS, the project's package.json lists tailwindcss,
 * and the Node interpreter is local or WSL. The server is rooted at the project directory, not at
 * lib, which has its own package.json without tailwindcss. The test records the descriptors
 * instead of starting servers, and it changes the project's interpreter between checks.
 */
package com.intellij.tailwind

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter
import com.intellij.lsp.api.LspServerDescriptor
import com.intellij.lsp.api.LspServerSupportProvider
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.tailwind.lsp.TailwindLspServerDescriptor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class TailwindLspServerSupportProviderTest {
  @Test
  fun `the server starts for web files of a tailwind project with a local or WSL node`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("package.json"), """{"devDependencies": {"tailwindcss": "3.4.0"}}""")
    Files.createDirectories(dir.resolve("lib"))
    Files.writeString(dir.resolve("lib/package.json"), """{"name": "lib"}""")
    // The files are empty because only their names matter here.
    listOf("style.css", "notes.txt").forEach { Files.writeString(dir.resolve(it), "") }
    val project = Host.openProject(dir.toString())
    val provider = LspServerSupportProvider.EP_NAME.extensionList.single()
    // Opens the file with a starter that records each descriptor, then returns the descriptors'
    // root paths.
    fun started(name: String): List<String> {
      val found = mutableListOf<LspServerDescriptor>()
      provider.fileOpened(project, LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!, object : LspServerSupportProvider.LspServerStarter {
        override fun ensureServerStarted(descriptor: LspServerDescriptor) { found += descriptor }
      })
      return found.map { (it as TailwindLspServerDescriptor).root.path }
    }
    // Backslashes are turned into forward slashes so that Windows paths match the file system's
    // paths.
    val root = dir.toAbsolutePath().toString().replace('\\', '/')
    // No interpreter is set yet, so no server is requested.
    assertEquals(emptyList<String>(), started("style.css"))
    NodeJsInterpreterManager.getInstance(project).interpreter = NodeJsLocalInterpreter("/usr/bin/node")
    assertEquals(listOf(root), started("style.css"))
    // A .txt file is not a web file, so it starts nothing even with a local Node.
    assertEquals(emptyList<String>(), started("notes.txt"))
    NodeJsInterpreterManager.getInstance(project).interpreter = WslNodeInterpreter("Ubuntu", "/usr/bin/node")
    assertEquals(listOf(root), started("style.css"))
    // Any other interpreter kind starts no server.
    NodeJsInterpreterManager.getInstance(project).interpreter = object : NodeJsInterpreter {}
    assertEquals(emptyList<String>(), started("style.css"))
    Host.closeProject(project)
  }
}
