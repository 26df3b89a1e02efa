/*
 * Reacts to changes in a list of connectable users by linking the follow-me connected state to the
 * entry whose user model matches the one given at construction.
 */
package com.intellij.cwm.plugin.users

import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.flowInto

class FollowMeConnectedListener(
    private val followMeManagerRdUser: RdUserModel,
    private val followMeManagerConnectedProperty: IProperty<Boolean>,
    private val followMeManagerUserLifetime: Lifetime
) : ((IViewableList.Event<ConnectableUser>) -> Unit) {
    override fun invoke(event: IViewableList.Event<ConnectableUser>) {
        // Nothing is handled while the guards are unavailable
        CreatePermissionsActionGuards.guards() ?: return
        // Events without a new value, such as removals, end here.
        val user = event.newValueOpt ?: return
        if (user.user == followMeManagerRdUser) {
            // Feeds the follow-me connected property into this entry's connected property until
            // the user lifetime ends.
            followMeManagerConnectedProperty.flowInto(followMeManagerUserLifetime, user.connected)
        }
    }
}
