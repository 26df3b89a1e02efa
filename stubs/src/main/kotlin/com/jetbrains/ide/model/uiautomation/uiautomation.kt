// Stand-in for the host (split-mode UI model): called members only.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

enum class BeSizingType { Fit, Fill }
enum class BeScrollbarPolicy { VERTICAL }
enum class BeFontStyle { MONOSPACE }
enum class ValidationStates { validationPassed, validationError }

/** A control of a UI described on the backend and drawn on the frontend. */
open class BeControl {
  val visible: Property<Boolean> = Property(true)
  val children: MutableList<BeControl> = mutableListOf()
}

/** A link that runs an action when clicked. */
class BeLink(val text: String, val onClick: () -> Unit) : BeControl()
