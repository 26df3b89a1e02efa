// Stand-in for the host (IDE platform): called members only.
package com.intellij.execution.rmi

object RemoteUtil {
  /** The cause that an RMI wrapper carries, or the throwable itself. */
  @JvmStatic fun unwrap(t: Throwable): Throwable = if (t is java.rmi.RemoteException && t.cause != null) t.cause!! else t
}
