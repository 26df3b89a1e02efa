// Stand-in for the host (split-mode protocol model): called members only.
package com.jetbrains.rd.ide.model

enum class ActionCallStrategyKind { FrontendOnly }

class HighlighterProperties(val attributeId: String)

/** A highlighter that the backend sent to the frontend. */
class HighlighterModel(val properties: HighlighterProperties)

/** The id of a text control shared between backend and frontend. */
data class TextControlId(val id: String)
