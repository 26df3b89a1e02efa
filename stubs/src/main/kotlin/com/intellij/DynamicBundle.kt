// Stand-in for the host (IDE platform): called members only.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

/** Messages of a plug-in: `{0}`-style patterns from the properties file [pathToBundle]. */
open class DynamicBundle(private val pathToBundle: String) {
  constructor(bundleClass: Class<*>, pathToBundle: String) : this(pathToBundle)
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)

  fun getLazyMessage(key: String, vararg params: Any?): Supplier<String> = Supplier { getMessage(key, *params) }
}
