// Stand-in for the host (station services): called members only.
package com.intellij.station.comms.common.netty.rest

/** Handles the REST calls of one client connection. */
abstract class RestClientHandler

/** The REST handler of the IDE with the given id. */
class IdeRestClientHandler(val ideId: String) : RestClientHandler()
