// Stand-in for the host (connection manager of the backend; the host's names are obfuscated): called members only.
package com.jetbrains.rdserver.m

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.codeWithMe.y.H
import com.jetbrains.rd.platform.codeWithMe.y.m.m.z

/** The host's guest connections. */
interface F {
  fun m(): Session
  /** The security strategy of a transport. */
  fun m(transport: z): Security

  interface Session { fun m(clientId: ClientId): Endpoint }
  interface Endpoint { fun m(): Encryptable }
  interface Encryptable { fun m(): H }
  interface Security {
    /** The guest's anonymized install id. */
    fun p(): String
  }
}
