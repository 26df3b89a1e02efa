package com.intellij.pycharm.pro.customizationJupyter

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import kotlinx.coroutines.launch

/** Writes a new scientific project's files off the EDT, in the project's coroutine scope. */
object SciProjectTemplateGenerator {
  fun createFileByTemplateInBackground(module: Module, generate: suspend () -> Unit) {
    module.project.coroutineScope.launch {
      runCatching { generate() }.onFailure { logger<SciProjectTemplateGenerator>().error(it) }
    }
  }
}
