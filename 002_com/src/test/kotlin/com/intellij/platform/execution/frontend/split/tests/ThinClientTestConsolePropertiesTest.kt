/*
 * Checks thin-client test console properties in two ways. With a text control id, the console is
 * the run-content host's text-control console; without one, it is some other console. Navigating
 * to a test location from the properties' locator sends a TestNavigation over the frontend
 * protocol carrying the properties' id, the test's qualified name and the navigate flag.
 */
package com.intellij.platform.execution.frontend.split.tests

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.platform.execution.frontend.split.configurations.ThinClientRunContentHost
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.codeWithMe.model.TestNavigation
import com.jetbrains.codeWithMe.model.testsRunContentModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.thinclient.support.ThinClientSupport
import standin.host.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ThinClientTestConsolePropertiesTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `console goes through the text control and test navigation is sent over the protocol`() {
    val project = Host.openProject(dir.toString())
    val configuration = RunConfiguration(project, "tests")
    // Thin-client support is on before the properties are built. The 42L given to the constructor
    // is the id expected back in the sent message.
    ThinClientSupport.instance.setEnabled(true)
    val properties = ThinClientTestConsoleProperties(configuration, Executor("Run"), 42L, "pytest", TextControlId("console-1"))
    assertTrue(properties.createConsole() is ThinClientRunContentHost.TextControlConsole)
    val withoutControl = ThinClientTestConsoleProperties(configuration, Executor("Run"), 42L, "pytest", null)
    assertFalse(withoutControl.createConsole() is ThinClientRunContentHost.TextControlConsole)

    val sent = mutableListOf<TestNavigation>()
    // The listener is registered with the Eternal lifetime, so it is never removed.
    project.frontendProjectSession.protocolModel.testsRunContentModel.navigate.advise(Lifetime.Eternal) { sent += it }
    // single() requires the locator to return exactly one location for the qualified test name
    // under the python protocol.
    val location = properties.getTestLocator().getLocation("python", "tests.test_a.TestA.test_one", project, GlobalSearchScope.allScope(project)).single()
    location.getNavigatable()!!.navigate(true)
    // The true passed to navigate is the flag in the message, and exactly one message is sent.
    assertEquals(listOf(TestNavigation(42L, "tests.test_a.TestA.test_one", true)), sent)
    Host.closeProject(project)
  }
}
