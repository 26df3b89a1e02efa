// Stand-in for the host (Jupyter plug-in, web output colour themes): called members only.
package org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSession
import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic

/** The IDE theme changed while [editor] showed a notebook whose kernel is [session]. */
class JupyterThemeChangedEvent(val editor: Editor, val session: JupyterNotebookSession?, val isDarcula: Boolean)

/** Told, on the application bus, when the IDE theme changes for an open notebook editor. */
interface ThemeChangedListener {
  fun themeChanged(event: JupyterThemeChangedEvent)

  companion object {
    @JvmField
    val TOPIC: Topic<ThemeChangedListener> = Topic(ThemeChangedListener::class.java)
  }
}
