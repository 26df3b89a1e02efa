/*
 * Function object that returns the full current text of a Python settings file.
 */
package com.intellij.python.django.model

import com.jetbrains.python.psi.PyFile

internal class SettingsFileText(private val settingsFile: PyFile): () -> String {
  override fun invoke(): String {
    return settingsFile.text
  }
}
