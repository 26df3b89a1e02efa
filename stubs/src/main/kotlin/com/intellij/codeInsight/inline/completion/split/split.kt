// Stand-in for the host (IDE platform, split-mode inline completion): called members only.
package com.intellij.codeInsight.inline.completion.split

import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

/** What the backend tells the frontend about inline completion. */
sealed class InlineCompletionBackendEvent {
  data class Hide(val sessionId: InlineCompletionSessionId, val finishType: InlineCompletionUsageTracker.ShownEvents.FinishType) :
    InlineCompletionBackendEvent()
}

/** A tooltip action picked on the frontend: its place in the provider's list and its text. */
data class InlineCompletionTooltipAction(val index: Int, val name: String)

/** A piece of a suggestion, tagged with the session it belongs to. */
data class SignedInlineCompletionSuggestion(val sessionId: InlineCompletionSessionId, val text: String)

fun InlineCompletionProviderPresentation.getActionsOrEmpty(project: Project): List<AnAction> = actions
