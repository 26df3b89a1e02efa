// Stand-in for the host (split-mode frontend): called members only.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rdclient.actions.ActionCallStrategy
import java.awt.event.InputEvent

/** Tunes how a frontend action that delegates to the backend is called and updated. */
abstract class BackendDelegatingActionCustomization {
  /** null: the default strategy. */
  open fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy? = null

  /** Whether the frontend updates the action's presentation itself. */
  open fun frontendUpdate(frontendActionId: String, dataContext: DataContext, presentation: Presentation?, place: String,
                          inputEvent: InputEvent?): Boolean = true

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BackendDelegatingActionCustomization> =
      ExtensionPointName("com.intellij.rdclient.backendDelegatingActionCustomization")
  }
}

/**
 * Lets the frontend call actions speculatively, without waiting for the backend, in files of
 * [fileTypes] (registered at `com.intellij.rdclient.frontendSpeculativeActionCallStrategyCustomization`).
 */
abstract class FrontendSpeculativeActionCallStrategyCustomization {
  abstract val fileTypes: Set<com.intellij.openapi.fileTypes.FileType>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FrontendSpeculativeActionCallStrategyCustomization> =
      ExtensionPointName("com.intellij.rdclient.frontendSpeculativeActionCallStrategyCustomization")
  }
}
