// Stand-in for the host (guest connections of a shared session; the host's names are obfuscated): called members only.
package com.jetbrains.rd.platform.codeWithMe.y

import com.jetbrains.rd.platform.codeWithMe.y.m.m.z

/** A guest's wire. */
interface H {
  /** Its transport. */
  fun m(): z
}

/** The state of a wire whose guest is authorized. */
class j
