// Stand-in for the host (the IDE's split-mode RPC library, not served by a registry): called
// members only. An @Rpc interface is called across the front-end/back-end boundary; the stand-in
// has one process and no transport.
package fleet.rpc

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Rpc

/** A remote interface; [T] is its extra data (Unit for none). */
interface RemoteApi<T>
