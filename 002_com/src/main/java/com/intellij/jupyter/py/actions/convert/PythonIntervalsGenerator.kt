package com.intellij.jupyter.py.actions.convert

/** Cells of a Python script start at lines that begin with one of its markers. */
object PythonIntervalsGenerator {
  val FIRST_MARKERS: List<String> = listOf("#%%", "# %%")
}
