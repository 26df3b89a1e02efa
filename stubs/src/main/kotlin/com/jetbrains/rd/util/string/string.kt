// Stand-in for the host (rd protocol library): called members only.
package com.jetbrains.rd.util.string

/** What can print itself for logs. */
interface IPrintable

fun Any?.printToString(): String = when (this) {
  is java.nio.ByteBuffer -> "ByteBuffer(position=${position()}, limit=${limit()}, capacity=${capacity()})"
  else -> toString()
}
