// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks

import com.fasterxml.jackson.databind.ObjectMapper

private val jackson = ObjectMapper()

/** The shared JSON mapper for notebook files. */
fun getJackson(): ObjectMapper = jackson
