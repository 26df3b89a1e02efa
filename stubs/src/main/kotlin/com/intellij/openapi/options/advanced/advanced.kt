// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.options.advanced

import com.intellij.openapi.application.PathManager
import standin.host.HostLog
import java.nio.file.Files
import java.util.Properties

/** Advanced settings, kept in `options/advancedSettings.properties` of the config folder. */
object AdvancedSettings {
  private val file get() = PathManager.getConfigDir().resolve("options/advancedSettings.properties")

  /**
   * An id never set gives false here, where the platform returns the default that the setting
   * declares.
   */
  @JvmStatic
  @Synchronized
  fun getBoolean(id: String): Boolean = load().getProperty(id)?.toBoolean() ?: false

  @JvmStatic
  @Synchronized
  fun setBoolean(id: String, value: Boolean) {
    val props = load()
    if (props.getProperty(id) == value.toString()) return
    props.setProperty(id, value.toString())
    Files.createDirectories(file.parent)
    Files.newOutputStream(file).use { props.store(it, null) }
    HostLog.event("setting changed: $id = $value")
  }

  private fun load(): Properties = Properties().also { p ->
    if (Files.exists(file)) Files.newInputStream(file).use { p.load(it) }
  }
}
