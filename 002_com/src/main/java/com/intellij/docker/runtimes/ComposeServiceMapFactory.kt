/*
 * Function object returning a new empty mutable map of service runtimes by name; the runtime
 * argument is not used.
 */
package com.intellij.docker.runtimes

internal object ComposeServiceMapFactory : (ComposeApplicationRuntime) -> MutableMap<String, ComposeServiceRuntime> {
  override fun invoke(runtime: ComposeApplicationRuntime): MutableMap<String, ComposeServiceRuntime> = mutableMapOf()
}
