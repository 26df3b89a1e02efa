/*
 * Runs a TURN client over one UDP socket. Every request goes through send, which encodes it with
 * an ice4j StunStack and exchanges it on the socket while holding the socket lock. On a 401 or 438
 * answer, send retries once with a long-term credential session built from the server's realm and
 * nonce. allocate sets the parent lifetime and then runs an allocate request; the active
 * Allocation, the permission expiry times and the channel table then record the state that the
 * keep-alive loop refreshes. Requests on one socket never overlap, because exchange holds the
 * socket's monitor from send until the matching answer arrives.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

/**
 * code is the STUN error code of the answer; it is 0 when there is no error attribute, no answer,
 * or no relayed address.
 */
class TurnError(val code: Int, message: String) : Exception(message)

/**
 * A TURN client (RFC 5766) over one UDP socket: allocates a relayed address on [server], with the
 * long-term [credential] when the server asks for it, creates permissions, binds channels and keeps
 * them alive.
 */
class TurnClient(
  private val server: InetSocketAddress,
  private val credential: LongTermCredential? = null,
  val socket: TurnSocket = TurnSocket(DatagramSocket()),
  private val responseTimeoutMs: Int = 2000,
) {
  /** The socket that talks to the server, and the channels bound on it. */
  class TurnSocket(val datagramSocket: DatagramSocket) {
    /**
     * Channels are keyed by their channel number; the map may be shared by anything that holds
     * this socket.
     */
    val peersByChannel: MutableMap<Char, ChannelInfo> = ConcurrentHashMap()
  }

  /**
   * The allocation lives in a nested lifetime, so terminating it, or ending the parent lifetime,
   * ends everything tied to it.
   */
  class Allocation(val relayedAddress: TransportAddress, private val definition: LifetimeDefinition, lifetimeSeconds: Int) {
    val lifetime: Lifetime get() = definition.lifetime
    @Volatile private var grantedSeconds: Int = lifetimeSeconds
    @Volatile private var refreshedAt: Long = System.currentTimeMillis()

    /** Half of the granted lifetime has passed. */
    val isRefreshRequired: Boolean get() = System.currentTimeMillis() - refreshedAt >= grantedSeconds * 500L

    /**
     * Records the lifetime just granted and restarts the half-life clock; a granted lifetime of 0
     * means the allocation is gone, so its lifetime is ended.
     */
    internal fun refreshed(lifetimeSeconds: Int) {
      grantedSeconds = lifetimeSeconds
      refreshedAt = System.currentTimeMillis()
      if (lifetimeSeconds == 0) definition.terminate()
    }

    internal fun terminate() = definition.terminate()
  }

  /**
   * A new channel has a null state and expiresAt 0, so isRefreshRequired is true until it is bound
   * and activated.
   */
  class ChannelInfo(val channelNumber: Char, val peerAddress: InetSocketAddress) {
    val state: AtomicReference<ChannelState?> = AtomicReference(null)
    @Volatile private var expiresAt: Long = 0

    /** A binding lasts ten minutes; it is refreshed once half of that has passed. */
    fun updateChannelLifetimeFromNow() {
      expiresAt = System.currentTimeMillis() + CHANNEL_LIFETIME_MS
    }

    /**
     * Also true right after the halfway point: refreshed at t, at t+300,001 ms only 299,999 ms
     * remain, which is below 300,000.
     */
    val isRefreshRequired: Boolean
      get() = state.get() != ChannelState.ACTIVE || expiresAt - System.currentTimeMillis() < CHANNEL_LIFETIME_MS / 2
  }

  private val stunStack = StunStack()
  /**
   * Stays null until the first 401 or 438 answer that comes with a credential; after that its
   * attributes are added to every request.
   */
  private var session: LongTermCredentialSession? = null
  /**
   * Swapped atomically, so the replaced allocation can be terminated exactly once.
   */
  private val activeAllocation = AtomicReference<Allocation?>(null)
  /**
   * Peer IP address mapped to permission expiry in epoch milliseconds.
   */
  private val permissions = ConcurrentHashMap<InetAddress, Long>()
  /**
   * Parent of each new allocation's lifetime; it stays Eternal unless allocate ran first.
   */
  @Volatile private var allocationLifetime: Lifetime = Lifetime.Eternal

  /**
   * startKeepAlive clears this when its loop ends for any reason.
   */
  val isKeepAliveThreadRunning: AtomicBoolean = AtomicBoolean(false)

  /** Peer IP addresses that may send through the relay (a permission covers every port), with the time their permission ends. */
  val peerPermissions: Map<InetAddress, Long> get() = permissions

  fun getActiveAllocationOrNull(): Allocation? = activeAllocation.get()

  /**
   * Returns whatever allocation is active after a successful exchange, or null if none was
   * activated.
   */
  suspend fun allocate(lifetime: Lifetime): Allocation? {
    allocationLifetime = lifetime
    val response = send("allocate", { MessageFactory.createAllocateRequest(17.toByte(), false) }) { authenticated ->
      if (authenticated) AllocateWithAuthTurnRequest(this) else AllocateTurnRequest(this)
    }
    // Guards the message that the success handler returns, which may differ from the raw response.
    check(Message.isSuccessResponseType(response.messageType))
    return getActiveAllocationOrNull()
  }

  /**
   * Throws TurnError(0) if the relayed address is missing. With no lifetime attribute, 600 seconds
   * is assumed.
   */
  fun activateAllocationFromSuccessResponse(message: Message) {
    val relayed = message.getAttribute(Attribute.XOR_RELAYED_ADDRESS) as? XorRelayedAddressAttribute
                  ?: throw TurnError(0, "allocate response without a relayed address")
    val seconds = (message.getAttribute(Attribute.LIFETIME) as? LifetimeAttribute)?.lifetime ?: DEFAULT_ALLOCATION_SECONDS
    // The XOR-mapped address is decoded with the message's transaction ID.
    val allocation = Allocation(relayed.getAddress(message.transactionID), allocationLifetime.createNested(), seconds)
    // The previous allocation, if any, is terminated only after the new one is in place.
    activeAllocation.getAndSet(allocation)?.terminate()
  }

  /**
   * Does nothing without an active allocation. It asks for 600 seconds but keeps whatever the
   * server grants, and 0 ends the allocation.
   */
  suspend fun refreshAllocation() {
    val allocation = getActiveAllocationOrNull() ?: return
    val response = send("refresh", { MessageFactory.createRefreshRequest(DEFAULT_ALLOCATION_SECONDS) }) { null }
    val seconds = (response.getAttribute(Attribute.LIFETIME) as? LifetimeAttribute)?.lifetime ?: DEFAULT_ALLOCATION_SECONDS
    allocation.refreshed(seconds)
  }

  /**
   * Permissions are keyed by IP only and last 300,000 ms (5 minutes) from now.
   */
  fun updatePeerPermissions(peer: TransportAddress) {
    permissions[peer.address] = System.currentTimeMillis() + PERMISSION_LIFETIME_MS
  }

  /**
   * When authenticated, the success handler passes the response to updatePermissionsWithNonce;
   * otherwise the request object itself is the handler.
   */
  suspend fun createPermission(peer: TransportAddress) {
    send("create permission", { tid -> MessageFactory.createCreatePermissionRequest(peer, tid) }) { authenticated ->
      val request = CreatePermissionRequest(this, peer)
      if (authenticated) { message -> updatePermissionsWithNonce(message, request) } else request
    }
  }

  /**
   * An existing entry is returned unchanged, even when peerAddress differs from the one it was
   * created with.
   */
  fun getOrPutChannelInfo(channelNumber: Char, peerAddress: TransportAddress): ChannelInfo =
    socket.peersByChannel.getOrPut(channelNumber) { ChannelInfo(channelNumber, InetSocketAddress(peerAddress.address, peerAddress.port)) }

  /**
   * send throws on failure, so the permission time is recorded only after a successful bind.
   */
  suspend fun channelBind(channelNumber: Char, peerAddress: TransportAddress) {
    send("channel bind", { tid -> MessageFactory.createChannelBindRequest(channelNumber, peerAddress, tid) }) { authenticated ->
      if (authenticated) ChannelBindWithNonceRequest(this, channelNumber, peerAddress)
      else ChannelBindRequest(this, channelNumber, peerAddress)
    }
    updatePeerPermissions(peerAddress)
  }

  /** Refreshes the allocation and the channels every [refreshDelay] while [lifetime] is alive. */
  fun startKeepAlive(scope: CoroutineScope, lifetime: Lifetime, refreshDelay: Duration): Job =
    scope.launch {
      // The flag is cleared whether the loop returns, throws or is cancelled.
      try {
        TurnClientKeepAliveLoop(this@TurnClient, lifetime, refreshDelay).keepAlive()
      }
      finally {
        isKeepAliveThreadRunning.set(false)
      }
    }

  /**
   * Sends a request and waits for its response. A 401 or 438 answer is retried once with the
   * server's realm and nonce; [onSuccess] gets whether the request went with them.
   */
  private suspend fun send(
    name: String,
    build: (ByteArray) -> Message,
    onSuccess: (authenticated: Boolean) -> (suspend (Message) -> Message)?,
  ): Message {
    // Allows at most one authenticated retry, so a request takes at most two exchanges.
    var retried = false
    while (true) {
      // The request is rebuilt on each pass so that the session attributes, including a new nonce,
      // are added to it.
      val request = TurnRequestCreator.create(name) { tid -> build(tid).also { m -> session?.addAttributes(m as Request) } }
      // Captured before the exchange, so it tells whether this particular request carried
      // credentials.
      val authenticated = session != null
      val response = exchange(request.encode(stunStack)!!, request.transactionID)
      // A handler from onSuccess replaces the response with its own result; a null handler returns
      // the raw response.
      if (Message.isSuccessResponseType(response.messageType)) {
        return onSuccess(authenticated)?.invoke(response) ?: response
      }
      val error = response.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute
      // An answer without an error attribute gives code 0, which never qualifies for a retry.
      val code = error?.errorCode?.code ?: 0
      val nonce = (response.getAttribute(Attribute.NONCE) as? NonceAttribute)?.nonce
      // For example, a 401 with a realm and nonce creates the session and retries; if that retry
      // also gets a 438, retried is set and TurnError(438) is thrown.
      if ((code == ErrorCodeAttribute.UNAUTHORIZED.code || code == ErrorCodeAttribute.STALE_NONCE.code) && credential != null && nonce != null && !retried) {
        retried = true
        // The session is created once, from the realm of the first challenge, and registered with
        // the stack's credentials manager.
        val current = session ?: LongTermCredentialSession(credential, (response.getAttribute(Attribute.REALM) as RealmAttribute).realm)
          .also { session = it; stunStack.credentialsManager.registerAuthority(it) }
        // The nonce is replaced on every retry, which also covers a stale nonce when a session
        // already exists.
        current.setNonce(nonce)
        continue
      }
      throw TurnError(code, "$name failed: $code ${error?.reasonPhrase.orEmpty()}")
    }
  }

  /**
   * Runs on the IO dispatcher because the socket calls block; the lock keeps a send and its
   * receive together.
   */
  private suspend fun exchange(bytes: ByteArray, transactionID: ByteArray): Message = withContext(Dispatchers.IO) {
    val datagram = socket.datagramSocket
    synchronized(socket) {
      // The timeout is set before each send because it applies to every receive call that follows.
      datagram.soTimeout = responseTimeoutMs
      datagram.send(DatagramPacket(bytes, bytes.size, server))
      receiveAnswer(datagram, transactionID)
    }
  }

  /**
   * Loops until a STUN message with the expected transaction ID arrives. Each receive waits up to
   * the full timeout, and a timeout becomes TurnError(0).
   */
  private fun receiveAnswer(datagram: DatagramSocket, transactionID: ByteArray): Message {
    // 65,536 bytes covers any UDP datagram.
    val buffer = ByteArray(65536)
    while (true) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        datagram.receive(packet)
      }
      catch (e: SocketTimeoutException) {
        throw TurnError(0, "no answer from $server")
      }
      // STUN messages start with two zero bits; anything else (channel data) is not an answer
      if (packet.length < Message.HEADER_LENGTH || buffer[0].toInt() and 0xC0 != 0) continue
      val message = Message.decode(buffer, 0, packet.length)
      // Answers to other transactions, such as late replies to earlier requests, are dropped.
      if (message.transactionID.contentEquals(transactionID)) return message
    }
  }

  companion object {
    val logger: Logger = Logger.getInstance(TurnClient::class.java)
    /**
     * These are 600 seconds for an allocation, 5 minutes for a permission and 10 minutes for a
     * channel binding.
     */
    private const val DEFAULT_ALLOCATION_SECONDS = 600
    private const val PERMISSION_LIFETIME_MS = 300_000L
    private const val CHANNEL_LIFETIME_MS = 600_000L
  }
}
