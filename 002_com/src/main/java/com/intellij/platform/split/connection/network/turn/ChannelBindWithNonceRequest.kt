package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState

import org.ice4j.TransportAddress
import org.ice4j.message.Message

/**
 * Marks the bound channel as active and refreshes its lifetime, then passes the response on.
 */
internal class ChannelBindWithNonceRequest(
    private val client: TurnClient,
    private val channelNumber: Char,
    private val peerAddress: TransportAddress
) : suspend (Message) -> Message {
    override suspend fun invoke(message: Message): Message {
        val channelInfo = client.getOrPutChannelInfo(channelNumber, peerAddress)
        channelInfo.state.set(ChannelState.ACTIVE)
        channelInfo.updateChannelLifetimeFromNow()
        return message
    }
}
