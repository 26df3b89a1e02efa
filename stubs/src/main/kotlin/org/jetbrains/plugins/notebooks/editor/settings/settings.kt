// Stand-in for the host (notebooks plug-in, settings): called members only.
package org.jetbrains.plugins.notebooks.editor.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

/** Where inline variable values are shown: on every assignment of the notebook, or on the caret's line only. */
enum class JupyterShowInlineValuesSettingMode { ENTIRE_NOTEBOOK, CURRENT_LINE }

/** The notebook editor's settings (application level); [update] tells [JUPYTER_DS_SETTINGS_TOPIC] the state before and after. */
data class JupyterDSSettings(
  var showInlineValues: Boolean = true,
  var showInlineValuesMode: JupyterShowInlineValuesSettingMode = JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK,
) {
  fun update(change: JupyterDSSettings.() -> Unit) {
    val before = copy()
    change()
    ApplicationManager.getApplication().messageBus.syncPublisher(JUPYTER_DS_SETTINGS_TOPIC).settingsChanged(before, copy())
  }

  companion object {
    private val instance = JupyterDSSettings()
    @JvmStatic
    fun getInstance(): JupyterDSSettings = instance
  }
}

fun interface JupyterDSSettingsChangeListener {
  fun settingsChanged(before: JupyterDSSettings, after: JupyterDSSettings)
}

@JvmField
val JUPYTER_DS_SETTINGS_TOPIC: Topic<JupyterDSSettingsChangeListener> = Topic(JupyterDSSettingsChangeListener::class.java)
