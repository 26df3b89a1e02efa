package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.openapi.application.invokeLater
import com.intellij.ui.components.fields.ExtendableTextField
import training.dsl.TaskRuntimeContext
import java.awt.Component

/**
 * Treats the detected component as an [ExtendableTextField] and schedules its update on the UI thread.
 */
class ExtendableTextFieldDetection(private val lesson: JupyterOnboardingTourLesson)
  : (TaskRuntimeContext, Component) -> Boolean {
  override fun invoke(explicitComponentDetection: TaskRuntimeContext, it: Component): Boolean {
    // Any component that is not an ExtendableTextField makes this cast throw ClassCastException.
    val ui = it as ExtendableTextField
    invokeLater(null, TextFieldUpdateTask(ui, lesson))
    // Reports detection before the scheduled update has run.
    return true
  }
}
