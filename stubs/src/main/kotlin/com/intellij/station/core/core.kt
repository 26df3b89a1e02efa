// Stand-in for the host (station services): called members only.
package com.intellij.station.core

import java.util.UUID

object IdeServicesHostApplication {
  /** This IDE process's id, made once. */
  val ideId: String = UUID.randomUUID().toString()
}
