// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.ui

import java.text.MessageFormat
import java.util.ResourceBundle

object DjangoBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.DjangoBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
