package com.intellij.jupyter.py.psi

import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage

/**
 * The Python dialect of notebook cell code: Python with cell headers (JupyterTemplateTypes.OUTER)
 * between the cells. Being a dialect of Python, isKindOf(PythonLanguage) holds for it.
 */
object JupyterPyDialect : Language(PythonLanguage.INSTANCE, "JupyterPython")
