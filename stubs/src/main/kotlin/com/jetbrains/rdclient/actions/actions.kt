// Stand-in for the host (split-mode frontend): called members only.
package com.jetbrains.rdclient.actions

/** Where an action runs in split mode. */
enum class ActionCallStrategy { FrontendOnly }
