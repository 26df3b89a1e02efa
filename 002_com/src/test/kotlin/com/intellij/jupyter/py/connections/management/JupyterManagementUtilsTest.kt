/*
 * Tests JupyterManagementUtils.detectDefaultCommand and createJupyterStartCommandLine against a
 * fake interpreter: a shell script whose answers depend on marker files in dir. Each marker file
 * holds a version, so writing one makes the script report that package as installed, and a "-m"
 * call writes 7.0.0 into a marker for every package name it gets. DialogWrapper.answer scripts the
 * reply to a dialog and is reset after each test, together with closing the project.
 */
package com.intellij.jupyter.py.connections.management

import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.python.sdk.PythonSdkType
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.host.Background
import standin.host.Host
import standin.host.HostLog

/** The launch command choice and the notebook-package offers, with an interpreter whose packages the test sets. */
class JupyterManagementUtilsTest {
  /**
   * Holds the script and its marker files; JUnit makes a fresh test instance per test, so each
   * test starts with no packages marked.
   */
  private val dir: Path = Files.createTempDirectory("fake-python")
  private val project = Host.openProject(Files.createTempDirectory("jupyter-command").toString())

  /** A Python 3.12 that reports the packages marked in [dir] and "installs" them with pip by marking them. */
  private val sdk = Sdk("fake", dir.resolve("python").also {
    // With "-m" the script shifts past the module name, skips the words install and --upgrade and
    // marks the rest; otherwise it matches its second argument, printing 3.12 for a version_info
    // query and a marker file's content, or nothing, for a package query.
    Files.writeString(it, """
      #!/bin/sh
      dir=${'$'}(dirname "${'$'}0")
      if [ "${'$'}1" = "-m" ]; then shift 2; for p in "${'$'}@"; do case ${'$'}p in install|--upgrade) ;; *) echo 7.0.0 > "${'$'}dir/${'$'}p";; esac; done; exit 0; fi
      case "${'$'}2" in
        *version_info*) echo 3.12 ;;
        *"'notebook'"*) cat "${'$'}dir/notebook" 2>/dev/null ;;
        *"'setuptools'"*) cat "${'$'}dir/setuptools" 2>/dev/null ;;
        *"'jupyterlab'"*) cat "${'$'}dir/jupyterlab" 2>/dev/null ;;
      esac
    """.trimIndent() + "\n")
    // The script is run directly as the interpreter, so it needs the executable bit.
    it.toFile().setExecutable(true)
  }.toString(), PythonSdkType.getInstance())

  @AfterEach
  fun close() {
    DialogWrapper.answer = null
    Host.closeProject(project)
  }

  @Test
  fun `notebook 6 without setuptools on new Python offers setuptools, which mends it`() {
    Files.writeString(dir.resolve("notebook"), "6.4.12\n")
    // Notebook 6.4.12 without setuptools on Python 3.12 must throw Notebook6PackageException
    // instead of returning a command.
    val error = assertThrows<Notebook6PackageException> { JupyterManagementUtils.detectDefaultCommand(project, sdk) }
    // Answers the offer dialog with 1; the checks after it expect setuptools installed and
    // notebook left at 6.4.12.
    DialogWrapper.answer = 1
    error.resolve()
    Background.awaitIdle()
    assertEquals("6.4.12", Files.readString(dir.resolve("notebook")).trim())
    assertTrue(Files.exists(dir.resolve("setuptools")))
    assertEquals("notebook --no-browser", JupyterManagementUtils.detectDefaultCommand(project, sdk))
  }

  @Test
  fun `without notebook the package is installed first, unless asked not to`() {
    // With tryInstall = false the command is returned but no marker is written; the next call,
    // without that flag, installs notebook as 7.0.0 from the script.
    assertEquals("notebook --no-browser", JupyterManagementUtils.detectDefaultCommand(project, sdk, tryInstall = false))
    assertTrue(Files.notExists(dir.resolve("notebook")))
    assertEquals("notebook --no-browser", JupyterManagementUtils.detectDefaultCommand(project, sdk))
    assertEquals("7.0.0", Files.readString(dir.resolve("notebook")).trim())
    assertTrue(HostLog.events.any { "The notebook package is installed" in it })
  }

  @Test
  fun `a JupyterLab-only interpreter is started as the jupyterlab module`() {
    Files.writeString(dir.resolve("jupyterlab"), "4.0.0\n")
    val module = ModuleManager.getInstance(project).modules.single()
    val (_, commandLine) = createJupyterStartCommandLine(LocalTargetEnvironmentRequest(), EmptyProgressIndicator(),
                                                         JupyterManagedServerConfiguration(module, dir.toString(), dir.toString()), null, sdk, project)
    // Only jupyterlab is marked, so the command must start the jupyterlab module with the
    // interpreter's home path.
    assertEquals(listOf(sdk.homePath, "-m", "jupyterlab", "--no-browser"), commandLine.command.take(4))
  }
}
