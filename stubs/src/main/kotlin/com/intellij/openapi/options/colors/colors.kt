// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.options.colors

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import javax.swing.Icon

class AttributesDescriptor(val displayName: String, val key: TextAttributesKey)

class ColorDescriptor(val displayName: String)

/** A page of the colour settings: its keys and a demo text whose `<tag>`s name extra highlights. */
interface ColorSettingsPage {
  fun getHighlighter(): SyntaxHighlighter
  fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey>?
  fun getAttributeDescriptors(): Array<AttributesDescriptor>
  fun getColorDescriptors(): Array<ColorDescriptor>
  fun getDisplayName(): String
  fun getIcon(): Icon?
  fun getDemoText(): String
}
