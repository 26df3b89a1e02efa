package com.intellij.pycharm.pro.customizationJupyter

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/** Writes a new scientific project's files off the EDT, in the project's coroutine scope. */
object SciProjectTemplateGenerator {
  fun createFileByTemplateInBackground(module: Module, generate: suspend () -> Unit) {
    module.project.coroutineScope.launch {
      runCatching { generate() }.onFailure {
        if (it is CancellationException) throw it
        logger<SciProjectTemplateGenerator>().error(it)
      }
    }
  }
}
