/*
 * Gathers the fixed log texts of TURN, each as a constant in an object of its own: texts of the
 * keep-alive loop under a constant named keepAlive, and texts of a single refresh under one named
 * refreshOnce.
 */
package com.intellij.platform.split.connection.network.turn

// Log texts of the TURN keep-alive loop.
internal object KeepAliveStartedMessage { const val keepAlive = "TURN keep-alive started" }
/**
 * A text that ends in a colon and a space is a prefix, complete only with something written after
 * it.
 */
internal object KeepAliveTurnErrorMessage { const val keepAlive = "TURN keep-alive: TURN error: " }
internal object KeepAliveRefreshErrorMessage { const val keepAlive = "TURN keep-alive: refresh failed: " }
internal object KeepAliveLifetimeEndedMessage { const val keepAlive = "TURN keep-alive stopped: lifetime ended" }
internal object KeepAliveInterruptedMessage { const val keepAlive = "TURN keep-alive interrupted" }
internal object KeepAliveCancelledMessage { const val keepAlive = "TURN keep-alive cancelled" }
internal object KeepAliveFailureMessage { const val keepAlive = "TURN keep-alive failed: " }
/**
 * From here on the constant is named refreshOnce, because these texts belong to one refresh rather
 * than to the loop.
 */
internal object RefreshStartMessage { const val refreshOnce = "TURN refresh" }
internal object RefreshAllocationMessage { const val refreshOnce = "TURN refresh: allocation " }
internal object RefreshNoAllocationMessage { const val refreshOnce = "TURN refresh: no allocation" }
internal object RefreshDeadAllocationMessage { const val refreshOnce = "TURN refresh: allocation lifetime ended" }
internal object RefreshChannelsMessage { const val refreshOnce = "TURN refresh: channels" }
