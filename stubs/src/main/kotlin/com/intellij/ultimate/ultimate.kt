// Stand-in for the host (IDE licensing): the licence check. It always refuses here.
package com.intellij.ultimate

class PluginVerificationException(message: String) : RuntimeException(message)

object PluginVerifier {
  @JvmStatic
  fun verifyUltimatePlugin() {
    throw PluginVerificationException("no licence")
  }
}
