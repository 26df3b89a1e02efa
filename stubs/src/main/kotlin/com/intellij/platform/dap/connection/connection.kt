// Stand-in for the host (IDE platform, debug adapter protocol client): called members only.
package com.intellij.platform.dap.connection

import java.io.InputStream
import java.io.OutputStream

/** A running debug adapter: the client reads its messages from [input] and writes requests to [output]. */
interface DebugAdapterHandle {
  val input: InputStream
  val output: OutputStream
  suspend fun disconnect()
}
