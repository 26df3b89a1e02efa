/*
 * Runs a TURN client against local server processes on loopback. One server runs without auth and
 * one with long-term credentials; each starts lazily at most once per class and is destroyed after
 * all tests. startTurnServer picks a free UDP port, starts the server with a relay range above it,
 * and probes with allocations until the server answers. The tests cover allocation, permissions,
 * channel binding, the keep-alive loop and a rejected password.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.security.LongTermCredential
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.time.Duration.Companion.milliseconds

/** Talks to coturn (`turnserver`), started here on loopback: once without auth, once with long-term credentials. */
class TurnClientTest {
  companion object {
    /**
     * Every started process, so stop() can destroy whichever of the two lazy servers were used.
     */
    private val servers = mutableListOf<Process>()

    private fun startTurnServer(vararg auth: String): InetSocketAddress {
      // Binding port 0 gets a free port from the OS, and use releases it at once so the server can
      // listen on it.
      val port = DatagramSocket(0).use { it.localPort }
      val dir = Files.createTempDirectory("turn")
      val process = ProcessBuilder(
        "turnserver", "-n", "--listening-ip=127.0.0.1", "--relay-ip=127.0.0.1", "--listening-port=$port",
        "--min-port=${port + 1}", "--max-port=${port + 40}", "--no-tls", "--no-dtls", "--no-cli", "--allow-loopback-peers",
        "--userdb=$dir/turn.db", "--pidfile=$dir/turn.pid", "--log-file=$dir/turn.log", *auth,
      ).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start()
      servers += process
      val address = InetSocketAddress("127.0.0.1", port)
      // coturn answers a binding request once it listens
      val deadline = System.currentTimeMillis() + 10_000
      while (System.currentTimeMillis() < deadline) {
        val ready = DatagramSocket().use { socket ->
          runCatching { runBlocking { TurnClient(address, null, TurnClient.TurnSocket(socket), 200).allocate(LifetimeDefinition()) } }
        }.exceptionOrNull().let { it == null || it is TurnError && it.code != 0 }
        if (ready) return address
      }
      error("turnserver did not start")
    }

    /**
     * lazy: a server starts only when a test first uses it.
     */
    private val noAuthServer by lazy { startTurnServer("--no-auth") }
    private val authServer by lazy { startTurnServer("--lt-cred-mech", "--user=alice:secret", "--realm=test.local") }

    @JvmStatic
    @AfterAll
    fun stop() = servers.forEach { it.destroy() }
  }

  /**
   * The peer only has to be an address for permissions and channels; the tests send it no data.
   */
  private val peer = TransportAddress("127.0.0.1", 40000, Transport.UDP)

  @Test
  fun `allocates, permits and binds without auth`() = runBlocking {
    val client = TurnClient(noAuthServer)
    val allocation = client.allocate(LifetimeDefinition())
    assertNotNull(allocation)
    assertEquals("127.0.0.1", allocation!!.relayedAddress.hostString)
    client.createPermission(peer)
    // peerPermissions is keyed by the peer's IP address, not the full transport address.
    assertTrue(peer.address in client.peerPermissions)
    // 0x4000 is the lowest channel number TURN allows.
    client.channelBind(0x4000.toChar(), peer)
    // The bound channel is recorded on the client's socket and must be ACTIVE once the bind
    // returns.
    assertEquals(ChannelState.ACTIVE, client.socket.peersByChannel.getValue(0x4000.toChar()).state.get())
    // permissions are per IP address: a second port of the same peer adds no entry
    client.channelBind(0x4002.toChar(), TransportAddress("127.0.0.1", 40001, Transport.UDP))
    assertEquals(setOf(peer.address), client.peerPermissions.keys)
  }

  @Test
  fun `allocates, permits with nonce, binds and keeps alive with auth`() = runBlocking {
    // Same flow as without auth, but each request must pass the server's long-term credential
    // check.
    val client = TurnClient(authServer, LongTermCredential("alice", "secret"))
    val lifetime = LifetimeDefinition()
    assertNotNull(client.allocate(lifetime))
    client.createPermission(peer)
    assertTrue(peer.address in client.peerPermissions)
    client.channelBind(0x4001.toChar(), peer)
    val channel = client.socket.peersByChannel.getValue(0x4001.toChar())
    assertEquals(ChannelState.ACTIVE, channel.state.get())

    // a channel that needs refreshing is bound again by the keep-alive loop
    channel.state.set(null)
    val job = client.startKeepAlive(CoroutineScope(Dispatchers.Default), lifetime, 50.milliseconds)
    withTimeout(5_000) { while (channel.state.get() != ChannelState.ACTIVE) delay(20) }
    assertTrue(client.isKeepAliveThreadRunning.get())
    // Terminating the lifetime given to allocate and the keep-alive loop ends the loop. After
    // join, the running flag must be false.
    lifetime.terminate()
    job.join()
    assertFalse(client.isKeepAliveThreadRunning.get())
  }

  @Test
  fun `wrong password fails with 401`() = runBlocking {
    val client = TurnClient(authServer, LongTermCredential("alice", "wrong"))
    // allocate suspends, so it needs its own runBlocking inside the lambda that assertThrows
    // expects to throw.
    val error = assertThrows<TurnError> { runBlocking { client.allocate(Lifetime.Eternal) } }
    assertEquals(401, error.code)
  }
}
