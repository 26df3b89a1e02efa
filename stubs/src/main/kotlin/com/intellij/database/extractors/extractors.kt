// Stand-in for the host (database plug-in core, value extractors): called members only.
package com.intellij.database.extractors

/** Makes the formatters that turn values into text. */
interface FormatterCreator

/** An image cell value and its bytes. */
class ImageInfo(@JvmField val bytes: ByteArray)

/** A text cell value and its bytes. */
class TextInfo(@JvmField val bytes: ByteArray)
