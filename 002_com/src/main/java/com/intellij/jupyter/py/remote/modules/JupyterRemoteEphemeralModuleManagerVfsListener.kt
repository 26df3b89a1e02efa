/*
 * Reacts to remote VFS events. An AuthorityCreated event launches on the EDT and, inside a write
 * action, asks the project's module manager to set up the module for the event's file. All other
 * events are ignored.
 */
package com.intellij.jupyter.py.remote.modules

import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt

// Create a fake module when a remote authority becomes available
class JupyterRemoteEphemeralModuleManagerVfsListener(val project: Project) : JupyterVFileEvent.Listener {
  override fun invoke(event: JupyterVFileEvent) {
    val manager = JupyterRemoteEphemeralModuleManager.getInstance(project)
    when (event) {
      is JupyterVFileEvent.AuthorityCreated -> launchEdt {
        writeAction {
          manager.ensureModuleInitialized(event.file)
        }
      }
      else -> {}
    }
  }
}
