// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core

import com.fasterxml.jackson.databind.ObjectMapper

/** The Jupyter plug-in's shared JSON mapper. */
@JvmField
val jackson: ObjectMapper = ObjectMapper()
