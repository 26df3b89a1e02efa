/*
 * Checks that opening a project turns the se.endpoints.search advanced setting on only the first
 * time: once it has been turned off, a second open leaves it off. The config path property points
 * the host at a fresh temp directory, so the run starts from an empty configuration. finally
 * clears the property for later tests.
 */
package com.intellij.pycharm.pro.customization.endpoints

import com.intellij.openapi.options.advanced.AdvancedSettings
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Path

class EndpointsTabStartupTest {
  @Test
  fun `opening a project turns the endpoints tab on once per application`(@TempDir config: Path, @TempDir folder: Path) {
    System.setProperty("host.config.path", config.toString())
    try {
      Host.closeProject(Host.openProject(folder.toString()))
      assertTrue(AdvancedSettings.getBoolean("se.endpoints.search"))

      // Turning the setting off between the two opens shows that the second open does not turn it
      // back on.
      AdvancedSettings.setBoolean("se.endpoints.search", false)
      Host.closeProject(Host.openProject(folder.toString()))
      assertFalse(AdvancedSettings.getBoolean("se.endpoints.search"))
    }
    finally {
      System.clearProperty("host.config.path")
    }
  }
}
