package com.intellij.database.util

import com.intellij.ide.licensing.LicenseChecker

/** Which tier of the database tools runs: the free one unless a paid licence is held. */
object DbeTierUtilCore {
  private const val PRODUCT_CODE = "DB"

  @JvmStatic
  fun isFreeTier(): Boolean = !LicenseChecker.hasPaidLicense(PRODUCT_CODE)
}
