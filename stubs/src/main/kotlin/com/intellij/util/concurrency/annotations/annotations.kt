// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.concurrency.annotations

annotation class RequiresReadLock
annotation class RequiresWriteLock
@Retention(AnnotationRetention.BINARY)
annotation class RequiresBackgroundThread
