// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.ui

object DjangoBundle : com.intellij.DynamicBundle("messages.DjangoBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
