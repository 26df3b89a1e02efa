// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.jupyter.ui

/** A line for the user about [e]: its class name, and its message when it has one. */
fun toPresentableText(e: Throwable): String = listOfNotNull(e::class.java.simpleName, e.message).joinToString(": ")
