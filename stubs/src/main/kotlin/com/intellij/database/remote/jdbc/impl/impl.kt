// Stand-in for the host (database plug-in core, remote JDBC layer): called members only.
package com.intellij.database.remote.jdbc.impl

import com.intellij.database.remote.jdbc.RemoteConnection
import java.sql.Connection

/** A BIT string value, kept as bytes. */
class BitString(val bytes: ByteArray)

/** An object exported to the IDE process. */
open class JdbcRemoteObject

open class RemoteConnectionImpl(override val delegate: Connection, helper: Any) : RemoteConnection {
  override fun close() = delegate.close()
}

object ReflectionHelper {
  /** Calls the public method [name] of [o], or gives null when there is none or it fails. */
  @JvmStatic
  fun tryInvokeMethod(o: Any, name: String, paramTypes: Array<Class<*>>?, args: Array<Any?>?): Any? =
    runCatching { o.javaClass.getMethod(name, *(paramTypes ?: emptyArray())).invoke(o, *(args ?: emptyArray())) }.getOrNull()
}
