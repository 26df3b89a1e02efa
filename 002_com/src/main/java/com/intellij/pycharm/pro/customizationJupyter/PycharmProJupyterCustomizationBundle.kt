/*
 * Looks up this plugin's localized UI strings from one message bundle through a single shared
 * DynamicBundle.
 */
package com.intellij.pycharm.pro.customizationJupyter

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

object PycharmProJupyterCustomizationBundle {

  private const val BUNDLE = "messages.PycharmProJupyterCustomizationBundle"

  private val delegate: DynamicBundle = DynamicBundle(PycharmProJupyterCustomizationBundle::class.java, BUNDLE)

  /**
   * The key is tied to BUNDLE by the annotation, and params are substituted into the message's
   * placeholders.
   */
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String =
    delegate.getMessage(key, *params)
}
