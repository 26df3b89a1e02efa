/*
 * Looks up the Django settings file for a module by running the lookup inside a suspending read
 * action.
 */
package com.intellij.python.django.model

import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.jetbrains.django.codeInsight.DjangoSettingsPy

internal suspend fun getSettingsFileFromIoThread(module: Module) = readAction {
  DjangoSettingsPy.getSettingsFile(module)
}
