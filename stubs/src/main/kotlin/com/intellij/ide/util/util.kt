// Stand-in for the host (IDE platform): called members only.
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.util.Properties

/** Application-level key/value store, kept in `options/other.properties` of the config folder. */
class PropertiesComponent private constructor() {
  private val file get() = PathManager.getConfigDir().resolve("options/other.properties")

  @Synchronized
  fun getValue(name: String): String? = load().getProperty(name)

  fun getInt(name: String, defaultValue: Int): Int = getValue(name)?.toIntOrNull() ?: defaultValue
  fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue

  @Synchronized
  fun setValue(name: String, value: String) {
    val props = load()
    props.setProperty(name, value)
    Files.createDirectories(file.parent)
    Files.newOutputStream(file).use { props.store(it, null) }
  }

  private fun load(): Properties = Properties().also { p ->
    if (Files.exists(file)) Files.newInputStream(file).use { p.load(it) }
  }

  companion object {
    private val instance = PropertiesComponent()
    @JvmStatic
    fun getInstance(): PropertiesComponent = instance
  }
}

object RunOnceUtil {
  /** Runs [task] unless [id] is marked done in the application's config; then marks it. */
  @JvmStatic
  fun runOnceForApp(id: String, task: Runnable): Boolean {
    val key = "RunOnceActivity.$id"
    if (PropertiesComponent.getInstance().getValue(key) == "true") return false
    PropertiesComponent.getInstance().setValue(key, "true")
    task.run()
    return true
  }
}
