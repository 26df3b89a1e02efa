/*
 * Formats texts with MessageFormat, so {0} takes the first parameter; the bundle loads on first
 * use, and a missing bundle or key throws.
 */
package com.intellij.sql

import java.text.MessageFormat
import java.util.ResourceBundle

/** The SQL support's texts, from messages/SqlBundle.properties. */
object SqlBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.SqlBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
