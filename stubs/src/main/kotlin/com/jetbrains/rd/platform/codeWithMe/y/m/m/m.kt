// Stand-in for the host (guest connections of a shared session; the host's names are obfuscated): called members only.
package com.jetbrains.rd.platform.codeWithMe.y.m.m

import com.jetbrains.rd.platform.codeWithMe.y.m.c

/** A guest's transport: its state, and its kind. */
interface z {
  val value: Any?
  fun m(): c
}
