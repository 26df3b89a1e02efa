// Stand-in for the host (IDE platform): called members only.
package com.intellij.codeInsight.hints.settings.language

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** Marks the editors of the inlay settings preview. */
val INLAY_SETTINGS_EDITOR: Key<Boolean> = Key.create("inlay.settings.editor")

fun isInlaySettingsEditor(editor: Editor): Boolean = editor.getUserData(INLAY_SETTINGS_EDITOR) == true
