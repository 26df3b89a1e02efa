/*
 * Plugs the tool-call listener into the provenance listener mechanism by handing back the listener
 * that ProvenanceToolCallListener.getInstance resolves for the given project.
 */
package com.intellij.code.provenance.core.mcp.providers

import com.intellij.code.provenance.ProvenanceListenerProvider
import com.intellij.code.provenance.core.mcp.listeners.ProvenanceToolCallListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class ProvenanceToolCallListenerProvider : ProvenanceListenerProvider {
    override fun createListener(project: Project, scope: CoroutineScope): Disposable {
        // The caller receives this object as a Disposable, so its lifetime is tied to disposal by
        // the caller.
        return ProvenanceToolCallListener.getInstance(project)
    }
}
