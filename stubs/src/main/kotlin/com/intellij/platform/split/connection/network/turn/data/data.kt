// Stand-in for the host (split-mode connection layer): called members only.
package com.intellij.platform.split.connection.network.turn.data

/** The state of a TURN channel binding. */
enum class ChannelState { ACTIVE }
