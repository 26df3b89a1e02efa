/*
 * Checks that IdeConnectorProvider.restHandler is an IdeRestClientHandler carrying
 * IdeServicesHostApplication.ideId, and that reading the property twice gives two different
 * instances.
 */
package com.intellij.station.core.connection

import com.intellij.station.comms.common.netty.rest.IdeRestClientHandler
import com.intellij.station.core.IdeServicesHostApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test

class IdeConnectorProviderTest {
  @Test
  fun `each access gives a new REST handler for this IDE`() {
    val first = IdeConnectorProvider.restHandler as IdeRestClientHandler
    assertEquals(IdeServicesHostApplication.ideId, first.ideId)
    // A second read returns a new handler, so the property builds one on every access.
    assertNotSame(first, IdeConnectorProvider.restHandler)
  }
}
