// Stand-in for the host (licensing): called members only. A licence server can't be had here: every
// paid licence is refused.
package com.intellij.ide.licensing

object LicenseChecker {
  /** Whether a paid licence for [productCode] is held: never, in the stand-in. */
  @JvmStatic
  fun hasPaidLicense(productCode: String): Boolean = false
}
