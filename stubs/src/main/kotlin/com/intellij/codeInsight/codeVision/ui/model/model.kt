// Stand-in for the host (IDE platform): called members only.
package com.intellij.codeInsight.codeVision.ui.model

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.openapi.editor.Editor
import java.awt.event.MouseEvent
import javax.swing.Icon

/** An inlay with a text; a click runs [onClick]. */
class ClickableTextCodeVisionEntry(
  val text: String,
  providerId: String,
  val onClick: (MouseEvent?, Editor) -> Unit,
  icon: Icon? = null,
  longPresentation: String = text,
  tooltip: String = "",
) : CodeVisionEntry(providerId, icon, longPresentation, tooltip)
