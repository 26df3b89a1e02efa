package com.intellij.cwm.plugin.following

internal fun GuestFollowMeManager.startListening() {
  commonFollowMeManager.userProperties.view(serviceLifetime, userPropertyListener(this))
  commonFollowMeManager.users.view(serviceLifetime, usersListener(this))
  commonFollowMeManager.followers.view(serviceLifetime, followersListener(this))

  GuestFollowMeManager.MyListener().extensionCreated(serviceLifetime, session, model)
}
