// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.actionSystem.remoting

/** Where an action runs in split mode. */
interface ActionRemoteBehaviorSpecification {
  /** Runs on the backend only. */
  interface BackendOnly : ActionRemoteBehaviorSpecification
}
