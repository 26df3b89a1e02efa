package com.intellij.code.provenance.core.mcp.listeners

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The project's listener of tool calls; it lives as long as the project. */
@Service(Service.Level.PROJECT)
class ProvenanceToolCallListener(val project: Project) : Disposable {
  override fun dispose() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProvenanceToolCallListener = project.service()
  }
}
