// Stand-in for the host (IDE platform, settings pages): called members only.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

/** Why the values of a settings page can't be applied; the page shows it under [title]. */
class ConfigurationException(message: String, val title: String) : Exception(message)

/**
 * A settings page whose controls are bound to settings: created, reset from them, and written back
 * on apply.
 */
abstract class BoundSearchableConfigurable(val displayName: String, helpTopic: String, val id: String) {
  private var panel: DialogPanel? = null

  protected abstract fun createPanel(): DialogPanel

  fun createComponent(): JComponent = createPanel().also { panel = it; it.reset() }

  open fun isModified(): Boolean = panel?.isModified() ?: false

  @Throws(ConfigurationException::class)
  open fun apply() { panel?.apply() }

  open fun reset() { panel?.reset() }
}
