// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.concurrency.annotations

/** Marks code meant for the UI thread. */
@Retention(AnnotationRetention.BINARY)
annotation class RequiresEdt

@Retention(AnnotationRetention.BINARY)
annotation class RequiresBackgroundThread
