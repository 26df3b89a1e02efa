package com.intellij.platform.rpc.split

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol

/**
 * Provides the server-side protocol by returning the given protocol unchanged.
 */
suspend fun provideServerProtocol(protocol: Protocol): IProtocol {
  return protocol
}
