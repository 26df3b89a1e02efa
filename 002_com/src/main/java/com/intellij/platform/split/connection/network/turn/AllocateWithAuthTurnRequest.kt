package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

/**
 * Activates the allocation from a successful authenticated allocate response and passes the response on.
 */
internal class AllocateWithAuthTurnRequest(private val client: TurnClient) : suspend (Message) -> Message {
    override suspend fun invoke(message: Message): Message {
        client.activateAllocationFromSuccessResponse(message)
        return message
    }
}
