// Stand-in for the host (code-with-me platform layer): called members only.
package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  /** Interrupts [thread] and waits up to [timeoutMs] for it to end. */
  @JvmStatic
  @JvmOverloads
  fun gracefullyJoinThread(thread: Thread, timeoutMs: Long = 5000) {
    if (thread === Thread.currentThread()) return
    thread.interrupt()
    thread.join(timeoutMs)
  }
}
