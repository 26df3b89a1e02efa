package com.intellij.jupyter.py.survey

import com.intellij.ide.util.PropertiesComponent

/** Counts the notebook editors opened, kept across restarts, for deciding when to offer the survey. */
class PycharmJupyterSurveyStore private constructor() {
  val editorOpenCount: Int
    get() = PropertiesComponent.getInstance().getValue(EDITOR_OPEN_COUNT)?.toIntOrNull() ?: 0

  @Synchronized
  fun onEditorOpen() {
    PropertiesComponent.getInstance().setValue(EDITOR_OPEN_COUNT, (editorOpenCount + 1).toString())
  }

  companion object {
    private const val EDITOR_OPEN_COUNT = "pycharm.jupyter.survey.editor.open.count"
    private val instance = PycharmJupyterSurveyStore()

    @JvmStatic
    fun instance(): PycharmJupyterSurveyStore = instance
  }
}
