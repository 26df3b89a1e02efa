// Stand-in for the host (IDE platform): called members only.
package com.intellij.util

import java.util.concurrent.atomic.AtomicLong

/** Modification stamps: each call gives a larger number. */
object LocalTimeCounter {
  private val counter = AtomicLong(System.currentTimeMillis())

  @JvmStatic
  fun currentTime(): Long = counter.incrementAndGet()
}

fun interface ThrowableRunnable<T : Throwable> {
  fun run()
}

object PlatformUtils {
  /** The product is told by the `idea.platform.prefix` system property, as the IDE sets it. */
  @JvmStatic
  fun isDataSpell(): Boolean = System.getProperty("idea.platform.prefix") == "DataSpell"
}
