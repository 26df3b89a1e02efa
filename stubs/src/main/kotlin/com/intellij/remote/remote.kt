// Stand-in for the host (IDE platform): called members only.
package com.intellij.remote

/** A kind of remote connection, such as SSH. */
open class CredentialsType<T>(private val name: String) {
  fun getName(): String = name
}

class RemoteCredentials(val host: String?)
