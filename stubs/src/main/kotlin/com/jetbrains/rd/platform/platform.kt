// Stand-in for the host (rd platform constants): called members only.
package com.jetbrains.rd.platform

object RdConstants {
  /** Characters that a user name shown to others may not hold. */
  @JvmField
  val notAllowedNameCharactersRegex: Regex = Regex("[\\p{Cntrl}<>&\"]")
}
