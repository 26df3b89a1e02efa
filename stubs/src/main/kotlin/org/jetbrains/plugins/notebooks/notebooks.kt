// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks

import com.fasterxml.jackson.databind.ObjectMapper

private val jackson = ObjectMapper()

/** The notebooks plug-in's one JSON mapper. */
fun getJackson(): ObjectMapper = jackson
