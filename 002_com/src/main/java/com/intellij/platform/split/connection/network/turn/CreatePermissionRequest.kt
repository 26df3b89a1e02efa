package com.intellij.platform.split.connection.network.turn

import org.ice4j.TransportAddress
import org.ice4j.message.Message

/**
 * Records the permission for the peer address, then passes the response on.
 */
internal class CreatePermissionRequest(
    private val client: TurnClient,
    val transportPeerAddress: TransportAddress
) : suspend (Message) -> Message {
    override suspend fun invoke(message: Message): Message {
        client.updatePeerPermissions(
            transportPeerAddress
        )
        return message
    }
}
