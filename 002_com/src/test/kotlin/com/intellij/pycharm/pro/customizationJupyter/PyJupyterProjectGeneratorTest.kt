/*
 * Checks the Jupyter project generator end to end. It creates a project in a temporary folder and
 * waits for background work. It then inspects the files on disk and the folders excluded from the
 * first module, and always closes the project in the finally block.
 */
package com.intellij.pycharm.pro.customizationJupyter

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class PyJupyterProjectGeneratorTest {
  @Test
  fun `a new Jupyter project gets its files, data folder, templates and an excluded models folder`(@TempDir dir: Path) {
    // The `!!` makes a null result from the generator fail the test here, instead of at a later,
    // less clear assertion.
    val project = Host.newProject("Jupyter", dir.toString())!!
    try {
      // The checks below read files and module roots, so they run only after the host's background
      // work has finished.
      Host.awaitBackgroundWork(project)
      listOf("README.md", "requirements.txt").forEach { assertTrue(Files.isRegularFile(dir.resolve(it)), it) }
      assertTrue(Files.isDirectory(dir.resolve("data")))
      assertTrue(Files.readString(dir.resolve("notebook.ipynb")).contains("\"nbformat\": 4"))
      assertTrue(Files.readString(dir.resolve("main.py")).contains("import pandas"))
      val excluded = ModuleRootManager.getInstance(ModuleManager.getInstance(project).modules.first()).contentEntries
        .flatMap { it.excludeFolderFiles }.map { it.name }
      // Comparing to a one-element list also fails if any other folder is excluded, across all
      // content entries of the module.
      assertEquals(listOf("models"), excluded)
    }
    finally {
      Host.closeProject(project)
    }
  }
}
