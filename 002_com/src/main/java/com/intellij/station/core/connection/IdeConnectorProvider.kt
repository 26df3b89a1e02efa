package com.intellij.station.core.connection

import com.intellij.station.comms.common.netty.client.NettyConnectorProvider
import com.intellij.station.comms.common.netty.rest.IdeRestClientHandler
import com.intellij.station.comms.common.netty.rest.RestClientHandler
import com.intellij.station.core.IdeServicesHostApplication

/**
 * Client access provider.
 */
object IdeConnectorProvider : NettyConnectorProvider() {

  // A new handler is created for every access.
  override val restHandler: RestClientHandler
    get() = IdeRestClientHandler(IdeServicesHostApplication.ideId)
}
