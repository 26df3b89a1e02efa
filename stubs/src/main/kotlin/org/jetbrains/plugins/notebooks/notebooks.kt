// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks

import com.fasterxml.jackson.databind.ObjectMapper

/** The shared JSON mapper for notebook files: the Jupyter plug-in's. */
fun getJackson(): ObjectMapper = com.intellij.jupyter.core.jackson
