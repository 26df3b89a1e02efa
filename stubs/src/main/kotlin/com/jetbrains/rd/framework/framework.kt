// Stand-in for the host (rd protocol library): called members only.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime

interface IProtocol {
  val name: String
  val lifetime: Lifetime
}

/** A protocol end: a name and the lifetime it lives in. */
open class Protocol(override val name: String, override val lifetime: Lifetime) : IProtocol
