// Stand-in for the host (Python plug-in, the interpreter picker): called members only.
package com.jetbrains.python.sdk.add.v2

/** The mode the new-project dialog's interpreter picker opens in. */
enum class PythonInterpreterSelectionMode { PROJECT_VENV, BASE_CONDA, CUSTOM }
