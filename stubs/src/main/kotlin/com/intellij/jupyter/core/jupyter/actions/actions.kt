// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.jupyter.actions

enum class ActionDestination { UP, DOWN }
