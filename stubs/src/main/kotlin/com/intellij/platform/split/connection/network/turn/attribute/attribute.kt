// Stand-in for the host (split-mode connection layer): called members only.
package com.intellij.platform.split.connection.network.turn.attribute

import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message

object TurnAttributeCollector {
  /** The XOR-MAPPED-ADDRESS of a STUN response, unmasked with its transaction id. */
  fun getMappedAddress(message: Message): TransportAddress {
    val attribute = message.getAttribute(Attribute.XOR_MAPPED_ADDRESS) as? XorMappedAddressAttribute
                    ?: throw IllegalArgumentException("no mapped address in the message")
    return attribute.getAddress(message.transactionID)
  }
}
