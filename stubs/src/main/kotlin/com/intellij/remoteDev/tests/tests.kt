// Stand-in for the host (IDE platform): called members only.
package com.intellij.remoteDev.tests

import com.intellij.openapi.application.Application

/** Whether the IDE runs distributed tests (`-Dhost.distributedTests=true`). */
val Application.isDistributedTestMode: Boolean get() = System.getProperty("host.distributedTests") == "true"
