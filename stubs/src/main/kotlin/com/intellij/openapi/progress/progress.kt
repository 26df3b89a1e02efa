// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.progress

/** Runs blocking [action] with a progress indicator bound to the calling coroutine. */
suspend fun <T> coroutineToIndicator(action: () -> T): T = action()
