// Stand-in for the host (split-mode UI DSL): called members only.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

/** The outcome of validating a text box: a message, or a state. */
data class ValidationCheckResult(val message: String? = null, val state: ValidationStates = ValidationStates.validationError)
