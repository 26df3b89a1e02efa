// Stand-in for the host (IDE platform, run targets): called members only.
package com.intellij.execution.target.local

import com.intellij.execution.target.LocalTargetEnvironment
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.openapi.progress.ProgressIndicator

/** The local machine as a target. */
class LocalTargetEnvironmentRequest : TargetEnvironmentRequest {
  override val configuration: TargetEnvironmentConfiguration? get() = null
  override fun prepareEnvironment(indicator: ProgressIndicator): TargetEnvironment = LocalTargetEnvironment(this)
}
