/*
 * Declares the extension point through which plugins supply a provenance listener for a project.
 * Each provider creates a listener bound to a coroutine scope and returns it as a Disposable.
 */
package com.intellij.code.provenance

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** Gives a listener that records where code came from (`com.intellij.provenanceListenerProvider`). */
interface ProvenanceListenerProvider {
  fun createListener(project: Project, scope: CoroutineScope): Disposable

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ProvenanceListenerProvider> = ExtensionPointName.create("com.intellij.provenanceListenerProvider")
  }
}
