/*
 * Keeps a TURN client's relay allocation and bound peer channels alive until a lifetime ends.
 * keepAlive raises the client's keep-alive flag, then repeatedly waits refreshDelay and calls
 * refreshOnce. Failures in a single refresh are logged and the loop continues. refreshOnce
 * refreshes the allocation only when it exists, is alive and needs it, then re-binds each channel
 * that needs it.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.network.turn.TurnClient.Companion.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

internal class TurnClientKeepAliveLoop(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration,
) {
  @Suppress("SpellCheckingInspection")
  suspend fun keepAlive() {
    try {
      turnClient.isKeepAliveThreadRunning.set(true)
      logger.info(KeepAliveStartedMessage.keepAlive)
      // The lifetime is checked before each delay, so a refresh can still run once if the lifetime
      // ends during the wait.
      while (lifetime.isAlive) {
        //use coroutine's delay
        delay(refreshDelay)

        try {
          refreshOnce()
        }
        catch (e: TurnError) {
          logger.error(KeepAliveTurnErrorMessage.keepAlive + e.message, e)
        }
        catch (e: InterruptedException) {
          // Rethrown so that interruption reaches the outer handler and ends the loop instead of
          // being logged as a refresh error.
          throw e
        }
        catch (e : CancellationException) {
          // Rethrown for the same reason, so coroutine cancellation stops the loop quietly.
          throw e
        }
        catch (e: Throwable) {
          logger.error(KeepAliveRefreshErrorMessage.keepAlive + e.message, e)
        }
      }
      logger.info(KeepAliveLifetimeEndedMessage.keepAlive)
    }
    catch (_: InterruptedException) {
      logger.info(KeepAliveInterruptedMessage.keepAlive)
    }
    catch( _ : CancellationException) {
      logger.info(KeepAliveCancelledMessage.keepAlive)
    }
    catch (e: Throwable) {
      logger.error(KeepAliveFailureMessage.keepAlive + e.message, e)
    }
  }

  private suspend fun refreshOnce() {
    @Suppress("SpellCheckingInspection")
    logger.debug { RefreshStartMessage.refreshOnce }

    val allocation = turnClient.getActiveAllocationOrNull()
    @Suppress("SpellCheckingInspection")
    logger.debug { RefreshAllocationMessage.refreshOnce + allocation?.relayedAddress }

    if (allocation == null) {
      logger.info(RefreshNoAllocationMessage.refreshOnce)
      return
    }

    if (allocation.lifetime.isNotAlive) {
      logger.info(RefreshDeadAllocationMessage.refreshOnce)
      return
    }

    // Channel refresh below still runs whether or not the allocation needed refreshing.
    if (allocation.isRefreshRequired) {
      turnClient.refreshAllocation()
    }

    @Suppress("SpellCheckingInspection")
    logger.debug { RefreshChannelsMessage.refreshOnce }
    // Each channel is re-bound to its own number and peer address, always over UDP.
    for (peerChannel in turnClient.socket.peersByChannel.values) {
      if (peerChannel.isRefreshRequired) {
        turnClient.channelBind(peerChannel.channelNumber, TransportAddress(peerChannel.peerAddress, Transport.UDP))
      }
    }
  }
}
