// Stand-in for the host (rd service base of the IDE platform): called members only.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A service whose lifetime ends when the service is disposed. */
abstract class LifetimedService : Disposable {
  protected val serviceLifetime: LifetimeDefinition = LifetimeDefinition()

  override fun dispose() = serviceLifetime.terminate()
}
