// Stand-in for the host (fleet rpc): called members only.
package fleet.rpc.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** A flow that can be sent over rpc. */
class RpcFlow<T>(val flow: Flow<T>) {
  companion object {
    fun <T> empty(): RpcFlow<T> = RpcFlow(emptyFlow())
  }
}

fun <T> Flow<T>.toRpc(): RpcFlow<T> = RpcFlow(this)
