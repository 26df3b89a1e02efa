/*
 * Maps line numbers to the debug values recorded on them, each stored with its offset. Both get
 * and put lock on the instance.
 */
package com.intellij.jupyter.py.variables.inline

import com.jetbrains.python.debugger.PyDebugValue

class JupyterLineToValueMapper {
  private val data = mutableMapOf<Int, MutableSet<OffsetValuePair>>()

  @Synchronized
  operator fun get(line: Int): List<PyDebugValue>? {
    // Returns null when nothing was put for the line.
    return data[line]?.map { it.debugValue }
  }

  @Synchronized
  fun put(line: Int, offset: Int, node: PyDebugValue) {
    val entrySet = data.computeIfAbsent(line) { mutableSetOf() }
    entrySet += OffsetValuePair(offset, node)
  }

  val isEmpty: Boolean
    get() = data.isEmpty()
}
