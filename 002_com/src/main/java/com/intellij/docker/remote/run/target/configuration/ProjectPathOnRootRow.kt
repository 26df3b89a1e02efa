package com.intellij.docker.remote.run.target.configuration

import com.intellij.ui.layout.LayoutBuilder
import kotlin.reflect.KMutableProperty0

/** The form row that edits where the project root is on the target. */
class ProjectPathOnRootRow(private val property: KMutableProperty0<String>) {
  fun addProjectRootOnTargetRow(builder: LayoutBuilder) {
    builder.row("Project root on target:") { textField(property) }
  }
}
