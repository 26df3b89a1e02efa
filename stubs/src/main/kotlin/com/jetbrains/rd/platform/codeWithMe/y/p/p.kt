// Stand-in for the host (guest connections of a shared session; the host's names are obfuscated): called members only.
package com.jetbrains.rd.platform.codeWithMe.y.p

/** A wire that knows how its guest signed in. */
interface Y {
  fun m(): Auth?

  interface Auth {
    /** The source of the guest's token. */
    fun y(): Any?
  }
}
