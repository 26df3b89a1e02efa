// Stand-in for the host (client-id propagation of the IDE platform): called members only.
package com.intellij.concurrency.client

/** The current client id of this thread, as a string. */
object ClientIdPropagation {
  private val current = ThreadLocal<String?>()

  @JvmStatic
  fun getCurrentClientIdString(): String? = current.get()

  @JvmStatic
  fun setCurrentClientIdString(value: String?) = current.set(value)
}
