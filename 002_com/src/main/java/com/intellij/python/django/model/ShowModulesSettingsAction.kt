/*
 * Notification action, usable during indexing, that opens the settings dialog at the Django
 * modules configurable for the module's project.
 */
package com.intellij.python.django.model

import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.DumbAwareAction

internal class ShowModulesSettingsAction(private val module: Module, private val notification: Notification, text: String) : DumbAwareAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    ShowSettingsUtilImpl.showSettingsDialog(module.project, "com.intellij.python.django.customization.DjangoModulesConfigurable",
                                            null)
    // Dismisses the notification balloon after the settings dialog call returns.
    notification.hideBalloon()
  }
}
