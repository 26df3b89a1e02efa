// Stand-in for the host (the IDE's split-mode RPC library): called members only.
package fleet.rpc.core

import kotlinx.coroutines.flow.Flow

/** A flow whose values cross the RPC boundary. */
interface RpcFlow<T> : Flow<T>
