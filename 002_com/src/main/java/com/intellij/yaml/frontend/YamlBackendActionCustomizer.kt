/*
 * Changes how the actions in SUPPRESSED_ACTION_IDS behave when the data context reports the YAML
 * language. For these actions, getActionCallStrategy returns FrontendOnly, and frontendUpdate
 * returns false instead of calling the superclass. Both methods check the language first and then
 * the action id, and any other case falls through.
 */
package com.intellij.yaml.frontend

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization
import org.jetbrains.yaml.YAMLLanguage
import java.awt.event.InputEvent

/**
 * Both overrides read this set, so an id added here changes both the call strategy and the update
 * result.
 */
private val SUPPRESSED_ACTION_IDS: Set<String> = setOf("ReformatCode")

class YamlBackendActionCustomizer : BackendDelegatingActionCustomization() {
  override fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy? {
    val language = dataContext.getData(CommonDataKeys.LANGUAGE)
    // A missing or non-YAML language returns null, so ReformatCode in a Java file gets no custom
    // strategy.
    if (language != YAMLLanguage.INSTANCE) return null

    return when (frontendActionId) {
      in SUPPRESSED_ACTION_IDS -> ActionCallStrategy.FrontendOnly
      else -> null
    }
  }

  override fun frontendUpdate(
    frontendActionId: String,
    dataContext: DataContext,
    presentation: Presentation?,
    place: String,
    inputEvent: InputEvent?,
  ): Boolean {
    val language = dataContext.getData(CommonDataKeys.LANGUAGE)
    if (language != YAMLLanguage.INSTANCE || frontendActionId !in SUPPRESSED_ACTION_IDS) {
      return super.frontendUpdate(frontendActionId, dataContext, presentation, place, inputEvent)
    }

    // For YAML the suppressed actions are not updated on the frontend; all others defer to the superclass.
    return false
  }
}
