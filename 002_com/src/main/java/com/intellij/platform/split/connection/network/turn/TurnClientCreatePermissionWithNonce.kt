/*
 * Passes the request's transport peer address to updatePeerPermissions, then returns the given
 * message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

internal fun TurnClient.updatePermissionsWithNonce(message: Message, request: CreatePermissionRequest): Message {
    updatePeerPermissions(request.transportPeerAddress)

    return message
}
