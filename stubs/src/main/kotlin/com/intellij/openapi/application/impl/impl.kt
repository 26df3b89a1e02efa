// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

fun AppUIExecutor.coroutineDispatchingContext(): CoroutineContext = Dispatchers.EDT
