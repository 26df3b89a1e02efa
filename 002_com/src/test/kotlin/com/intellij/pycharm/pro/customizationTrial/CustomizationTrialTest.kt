/*
 * Exercises two trial hooks: the amendment of the update-check URL, which depends on system
 * properties, and the resource provider of the trial tab. System properties are global to the JVM,
 * so reset() clears both after each test and keeps one test's prefix or disabled-plugin list from
 * leaking into the next.
 */
package com.intellij.pycharm.pro.customizationTrial

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.updateSettings.impl.DefaultUpdateRequestParametersProvider
import com.intellij.platform.trialPromotion.TrialPageKind
import com.intellij.platform.trialPromotion.vision.TrialTabVisionContentProvider
import com.intellij.util.Urls
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class CustomizationTrialTest {
  private val url = Urls.parseEncoded("https://updates.invalid/check?build=1")

  /**
   * Fetches the application's provider on every call and returns the amended URL as text, so the
   * assertions compare plain strings.
   */
  private fun amended(): String =
    ApplicationManager.getApplication().getService(DefaultUpdateRequestParametersProvider::class.java).amendUpdateRequest(url).toString()

  @AfterEach
  fun reset() {
    System.clearProperty("idea.platform.prefix")
    System.clearProperty("host.disabled.plugins")
  }

  @Test
  fun `update check says no licence only from the IDE without its paid plug-in`() {
    System.setProperty("idea.platform.prefix", "Python")
    // With the Python prefix but the paid module still enabled, the URL comes back unchanged.
    assertEquals(url.toString(), amended())
    System.setProperty("host.disabled.plugins", "com.intellij.modules.ultimate")
    // Only the Python prefix together with the disabled module appends both NONE parameters;
    // switching the prefix to idea below drops them again.
    assertEquals("$url&license=NONE&metadata=NONE", amended())
    System.setProperty("idea.platform.prefix", "idea")
    assertEquals(url.toString(), amended())
  }

  @Test
  fun `trial tab has a page for every kind`() {
    // single() also asserts that exactly one provider is registered for the extension point.
    val provider = ExtensionPointName<TrialTabVisionContentProvider.ResourceProvider>("com.intellij.trialTabVisionContentProvider").extensionList.single()
    for (kind in TrialPageKind.entries) {
      // The safe call turns a missing stream into null, which assertNotNull reports under the
      // kind's name.
      assertNotNull(provider.getResource(kind).openStream()?.use { it.readBytes() }, kind.name)
    }
  }
}
