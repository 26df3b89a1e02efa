/*
 * Changes the installed apps in a settings document through the configurator, inside one undoable
 * write command.
 */
package com.intellij.python.django.model

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

internal class ModifyInstalledAppsCommand(
  private val project: Project,
  private val enableAdmin: Boolean,
  private val configurator: DjangoProjectCreatorAndConfigurator,
  private val settings: Document,
  private val appsToAdd: MutableSet<String>
) : () -> Unit {
  override fun invoke() {
    val actionRunnable = WriteCommandAction.writeCommandAction(project)
    actionRunnable.run<Throwable> {
      // With admin disabled, django.contrib.admin is removed while appsToAdd are added; with admin
      // enabled, nothing is removed.
      val appsToDel = if (enableAdmin) emptySet<String>()
      else setOf("django.contrib.admin")
      configurator.modifyInstalledApps(settings, appsToAdd, appsToDel)
    }
  }
}
