// Stand-in for the host (split-mode connection layer): called members only.
package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID

/** A STUN/TURN request with a new transaction id. */
class TurnRequest(val name: String, val message: Message) {
  val transactionID: ByteArray get() = message.transactionID

  fun encode(stunStack: StunStack): ByteArray? = message.encode(stunStack)
}

object TurnRequestCreator {
  /** Builds the message with [build], given a new transaction id, and gives it that id. */
  fun create(name: String, build: (ByteArray) -> Message): TurnRequest {
    val transactionID = TransactionID.createNewTransactionID().bytes
    val message = build(transactionID)
    message.setTransactionID(transactionID)
    return TurnRequest(name, message)
  }
}
