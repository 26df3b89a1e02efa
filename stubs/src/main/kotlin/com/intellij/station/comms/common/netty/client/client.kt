// Stand-in for the host (station services): called members only.
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.netty.rest.RestClientHandler

/** Gives the REST handler that a connection to the station uses. */
abstract class NettyConnectorProvider {
  abstract val restHandler: RestClientHandler
}
