// Stand-in for the host (IDE platform): called members only.
package com.intellij

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/** Messages of a plug-in: the `<pathToBundle>.properties` resource, `{0}`-style parameters filled in. */
open class DynamicBundle(private val pathToBundle: String) {
  private val bundle: ResourceBundle by lazy {
    ResourceBundle.getBundle(pathToBundle, Locale.ROOT, Thread.currentThread().contextClassLoader ?: javaClass.classLoader)
  }

  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat(pattern, Locale.ROOT).format(params)
  }
}
